package com.sap.cds.adapter.odata.v4.query.apply;

import com.sap.cds.adapter.odata.v4.query.ExpressionParser;
import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.queryoption.apply.GroupByItem;
import org.apache.olingo.server.api.uri.queryoption.expression.Expression;

/**
 * Transforms a $filter of a $apply expression into a {@code having} predicate of a correlated
 * subquery. Thus, the resulting {@link Select} query looks like this:
 *
 * <pre>
 * SELECT from Books where exists (SELECT dim1, dim2, …, dimN from Books
 *   where dim1 = $outer.dim1 and … and dimN = $outer.dimN
 *   group by dim1, dim2, …, dimN having filter)</pre>
 *
 * Here, {@code filter} is as given by {@link #filter} and {@code dim} are the dimensions given by
 * {@link #gByItems}.
 *
 */
public class FilterByAggregateTransformation implements Transformation {

	/**
	 * Leading path segment that points a reference in the subquery at the row of the enclosing
	 * query.
	 */
	private static final CqnReference.Segment OUTER = CQL.refSegment("$outer");

	private final List<GroupByItem> gByItems;
	private final Expression filter;
	private final ExpressionParser expressionParser;

	/**
	 * Creates a new filter-by-aggregate-transformation
	 * @param gByItems in a $apply transformation
	 * @param filter in a $apply transformation
	 * @param expressionParser to parse $apply group by / filter as CDS-QL.
	 */
	public FilterByAggregateTransformation(List<GroupByItem> gByItems, Expression filter,
			ExpressionParser expressionParser) {
		this.gByItems = gByItems;
		this.filter = filter;
		this.expressionParser = expressionParser;
	}

	@Override
	public Select<?> apply(Select<?> select) {
		// The subquery starts from the query as it stands here, before the exists predicate is
		// added further down.
		Select<?> inner = Select.copy(select);

		List<ElementRef<?>> dimensions = new ArrayList<>(gByItems.size());
		List<CqnPredicate> innerToOuter = new ArrayList<>(gByItems.size());

		for (GroupByItem gByItem : gByItems) {
			List<UriResource> path = gByItem.getPath();
			ElementRef<?> ref = CQL.get(expressionParser.toSegmentList(path));
			// Ties each group to the outer row, so exists matches only rows whose own group passes
			// the filter.
			innerToOuter.add(eq(ref, outer(ref))); // i.e. .where(region.id = $outer.region.id)
			dimensions.add(ref);
		}

		inner.groupBy(dimensions);
		// Each dimension is aliased to its own path, so the projected names stay the same as the
		// grouped paths.
		inner.columns(dimensions.stream().map(r -> r.as(r.path())));

		// where replaces, so the condition of the copied query is kept in front
		inner.where().ifPresent(where -> innerToOuter.add(0, where));
		inner.where(innerToOuter.stream().collect(Conjunction.and()));
		// The filter goes into having, not where, so it can test aggregated values of each group.
		inner.having(expressionParser.parseFilter(filter));

		// Outer rows are kept but no longer grouped; only the subquery aggregates.
		select.where((Function<StructuredType, CqnPredicate>) e -> e.exists(x -> inner));

		return select;
	}

	private Predicate eq(ElementRef<?> ref, ElementRef<?> outer) {
		return CQL.comparison(ref, CqnComparisonPredicate.Operator.EQ, outer);
	}

	@Override
	public int rank() {
		// Higher than identity (0), so this never wraps after an identity, but does wrap after any
		// transformation of rank 2 or more.
		return 2;
	}

	/**
	 * Prefixes the path with $outer, e.g. region.id becomes $outer.region.id.
	 */
	private static ElementRef<?> outer(ElementRef<?> ref) {
		List<? extends CqnReference.Segment> refSegments = ref.segments();
		List<CqnReference.Segment> segments = new ArrayList<>(refSegments.size() + 1);
		segments.add(OUTER);
		segments.addAll(refSegments);
		return CQL.get(segments);
	}

}
