// Stand-in for the service runtime, which cannot be had here: a path to an entity or along associations; filters apply to its last segment.
package com.sap.cds.ql.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnMatchPredicate.Quantifier;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStar;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

public final class StructuredTypeImpl implements StructuredType<StructuredTypeImpl> {

	private final List<RefSegment> segments;

	public StructuredTypeImpl(List<RefSegment> segments) {
		this.segments = new ArrayList<>(segments);
	}

	@Override
	public StructuredTypeImpl filter(CqnPredicate predicate) {
		int last = segments.size() - 1;
		segments.set(last, segments.get(last).withFilter(predicate));
		return this;
	}

	@Override
	public StructuredTypeImpl matching(Map<String, ?> values) {
		if (values.isEmpty()) {
			return this;
		}
		List<CqnPredicate> predicates = new ArrayList<>();
		values.forEach((k, v) -> predicates.add(CQL.get(k).eq(v)));
		return filter(predicates.size() == 1 ? predicates.get(0) : new Conjunction(predicates));
	}

	@Override
	public StructuredType<?> to(String association) {
		List<RefSegment> path = new ArrayList<>(segments);
		path.add(new RefSegment(association, null));
		return new StructuredTypeImpl(path);
	}

	@Override
	public CqnStructuredTypeRef asRef() {
		return new StructuredTypeRefImpl(segments);
	}

	@Override
	public Expand<?> expand() {
		return new ExpandBuilder<>(asRef(), List.of(CqnStar.star()));
	}

	@Override
	public Expand<?> expand(String... elements) {
		List<CqnSelectListItem> items = new ArrayList<>();
		for (String e : elements) {
			items.add("*".equals(e) ? CqnStar.star() : CQL.get(e));
		}
		return new ExpandBuilder<>(asRef(), items);
	}

	@Override
	public Expand<?> expand(CqnSelectListItem... items) {
		return new ExpandBuilder<>(asRef(), List.of(items));
	}

	@Override
	public Expand<?> expand(List<? extends CqnSelectListItem> items) {
		return new ExpandBuilder<>(asRef(), items);
	}

	@Override
	public Predicate anyMatch(CqnPredicate predicate) {
		return new MatchPredicate(asRef(), predicate, Quantifier.ANY);
	}

	@Override
	public Predicate allMatch(CqnPredicate predicate) {
		return new MatchPredicate(asRef(), predicate, Quantifier.ALL);
	}

	@Override
	public Predicate exists() {
		return new MatchPredicate(asRef(), null, Quantifier.ANY);
	}

	@Override
	public Predicate exists(Function<StructuredTypeImpl, CqnSelect> subQuery) {
		return new ExistsSubquery(subQuery.apply(this));
	}

	@Override
	public String toString() {
		return asRef().toJson();
	}

}
