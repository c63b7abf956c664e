// Stand-in for the service runtime, which cannot be had here: static factories of the query language (refs, values, literals, functions, comparisons).
package com.sap.cds.ql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.Disjunction;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.ComparisonPredicate;
import com.sap.cds.ql.impl.ElementRefImpl;
import com.sap.cds.ql.impl.FuncValue;
import com.sap.cds.ql.impl.LiteralImpl;
import com.sap.cds.ql.impl.RefSegment;
import com.sap.cds.ql.impl.SortSpecification;
import com.sap.cds.ql.impl.StructuredTypeImpl;

public final class CQL {

	/**
	 * A predicate that is always true (a start value for and-folding).
	 */
	public static final Predicate TRUE = new Conjunction(List.of());

	/**
	 * A predicate that is always false (a start value for or-folding).
	 */
	public static final Predicate FALSE = new Disjunction(List.of());

	private CQL() {
	}

	/**
	 * A reference to an element; dots separate the segments of a path ("author.name").
	 */
	public static ElementRef<?> get(String element) {
		List<RefSegment> segments = new ArrayList<>();
		for (String id : element.split("\\.")) {
			segments.add(new RefSegment(id, null));
		}
		return new ElementRefImpl<>(segments, null);
	}

	public static <T> ElementRef<T> get(List<? extends CqnReference.Segment> path) {
		return new ElementRefImpl<>(RefSegment.copy(path), null);
	}

	/**
	 * A path that starts at the entity with the given qualified name.
	 */
	public static StructuredType<?> entity(String qualifiedName) {
		return new StructuredTypeImpl(List.of(new RefSegment(qualifiedName, null)));
	}

	/**
	 * A path that starts with the given association (relative to a row).
	 */
	public static StructuredType<?> to(String association) {
		return new StructuredTypeImpl(List.of(new RefSegment(association, null)));
	}

	public static StructuredType<?> to(List<? extends CqnReference.Segment> path) {
		return new StructuredTypeImpl(RefSegment.copy(path));
	}

	public static CqnReference.Segment refSegment(String id) {
		return new RefSegment(id, null);
	}

	/**
	 * count(*).
	 */
	public static Value<Long> count() {
		return new FuncValue<>("count", List.of(), null);
	}

	/**
	 * A function call such as {@code func("sum", CQL.get("price"))}.
	 */
	public static <T> Value<T> func(String name, CqnValue... args) {
		return new FuncValue<>(name, Arrays.asList(args), null);
	}

	public static <T> Literal<T> val(T value) {
		return new LiteralImpl<>(value, null);
	}

	public static Predicate comparison(CqnValue left, CqnComparisonPredicate.Operator operator, CqnValue right) {
		return new ComparisonPredicate(left, operator, right);
	}

	public static CqnSortSpecification sort(CqnValue value, CqnSortSpecification.Order order) {
		return new SortSpecification(value, order);
	}

}
