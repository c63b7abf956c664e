package com.sap.cds.adapter.odata.v4.query.apply;

import com.sap.cds.adapter.odata.v4.query.ExpressionParser;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.transformation.CqnAggregateTransformation;
import com.sap.cds.ql.cqn.transformation.CqnComputeTransformation;
import com.sap.cds.ql.cqn.transformation.CqnFilterTransformation;
import com.sap.cds.ql.cqn.transformation.CqnGroupByTransformation;
import com.sap.cds.ql.cqn.transformation.CqnOrderByTransformation;
import com.sap.cds.ql.cqn.transformation.CqnSearchTransformation;
import com.sap.cds.ql.cqn.transformation.CqnSkipTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTopTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.util.transformations.TransformationToSelect;

import java.util.ArrayList;
import java.util.List;

import org.apache.olingo.server.api.uri.queryoption.ApplyItem;
import org.apache.olingo.server.api.uri.queryoption.ApplyOption;
import org.apache.olingo.server.api.uri.queryoption.apply.Aggregate;
import org.apache.olingo.server.api.uri.queryoption.apply.AggregateExpression;
import org.apache.olingo.server.api.uri.queryoption.apply.Ancestors;
import org.apache.olingo.server.api.uri.queryoption.apply.Compute;
import org.apache.olingo.server.api.uri.queryoption.apply.Concat;
import org.apache.olingo.server.api.uri.queryoption.apply.CustomFunction;
import org.apache.olingo.server.api.uri.queryoption.apply.Descendants;
import org.apache.olingo.server.api.uri.queryoption.apply.Filter;
import org.apache.olingo.server.api.uri.queryoption.apply.GroupBy;
import org.apache.olingo.server.api.uri.queryoption.apply.GroupByItem;
import org.apache.olingo.server.api.uri.queryoption.apply.OrderBy;
import org.apache.olingo.server.api.uri.queryoption.apply.Search;
import org.apache.olingo.server.api.uri.queryoption.apply.Skip;
import org.apache.olingo.server.api.uri.queryoption.apply.Top;
import org.apache.olingo.server.api.uri.queryoption.expression.Binary;
import org.apache.olingo.server.api.uri.queryoption.expression.Expression;
import org.apache.olingo.server.api.uri.queryoption.expression.Method;
import org.apache.olingo.server.api.uri.queryoption.expression.MethodKind;
import org.apache.olingo.server.api.uri.queryoption.expression.Unary;

/**
 * Joins the transformations of a $apply option. Each apply item becomes a CQN transformation, and
 * the transformations are set on the select in the order of the items. A filter after a groupby
 * that tests aggregated values, e.g. groupby((author_ID))/filter(aggregate(stock with sum) gt 10),
 * becomes a filter before the groupby that keeps the rows whose group passes (see
 * {@link FilterByAggregateTransformation}).
 */
public class ApplyHandler {

	private final List<ApplyItem> applyItems;
	private final ExpressionParser expressionParser;

	public ApplyHandler(List<ApplyItem> applyItems, ExpressionParser expressionParser) {
		this.applyItems = applyItems;
		this.expressionParser = expressionParser;
	}

	public static ApplyHandler create(ApplyOption applyOption, ExpressionParser expressionParser) {
		return new ApplyHandler(applyOption.getApplyItems(), expressionParser);
	}

	public boolean hasConcat() {
		return applyItems.stream().anyMatch(item -> item.getKind() == ApplyItem.Kind.CONCAT);
	}

	/**
	 * Without a concat the result is the given select with its transformations. A concat, which
	 * must be the last item, gives one select per branch: a copy of the given select with the
	 * transformations of the items before the concat followed by those of the branch.
	 */
	public List<Select<?>> transform(Select<?> select) {
		int concat = 0;
		while (concat < applyItems.size() && applyItems.get(concat).getKind() != ApplyItem.Kind.CONCAT) {
			concat++;
		}
		if (concat == applyItems.size()) {
			return List.of(select.transformations(toCqn(applyItems, select)));
		} else if (concat < applyItems.size() - 1) {
			// the selects of the branches are read one by one, so nothing can follow on their union
			throw new ErrorStatusException(ErrorStatuses.NOT_IMPLEMENTED);
		}
		List<Select<?>> selects = new ArrayList<>();
		for (ApplyOption branch : ((Concat) applyItems.get(concat)).getApplyOptions()) {
			List<ApplyItem> items = new ArrayList<>(applyItems.subList(0, concat));
			items.addAll(branch.getApplyItems());
			Select<?> copy = Select.copy(select);
			selects.add(copy.transformations(toCqn(items, copy)));
		}
		return selects;
	}

	/**
	 * Converts the items from the given index on into CQN transformations. Here a filter that
	 * tests aggregated values after a groupby stays a filter transformation on the groups.
	 */
	public List<CqnTransformation> getTransformations(int start) {
		return toCqn(applyItems.subList(start, applyItems.size()), null);
	}

	/**
	 * @param select the select that the transformations are for; if null, a filter that tests
	 *               aggregated values after a groupby stays a filter on the groups
	 */
	private List<CqnTransformation> toCqn(List<ApplyItem> items, Select<?> select) {
		List<CqnTransformation> transformations = new ArrayList<>(items.size());
		GroupBy groupBy = null;
		int groupByIndex = -1;
		for (ApplyItem item : items) {
			// ancestors and descendants have no kind of their own
			if (item instanceof Ancestors ancestors) {
				transformations.add(HierarchySubsetTransformation.ancestors(ancestors, expressionParser));
				continue;
			} else if (item instanceof Descendants descendants) {
				transformations.add(HierarchySubsetTransformation.descendants(descendants, expressionParser));
				continue;
			}
			switch (item.getKind()) {
			case AGGREGATE:
				transformations.add(CqnAggregateTransformation.aggregate(
						((Aggregate) item).getExpressions().stream().map(this::aggregation).toList()));
				break;
			case GROUP_BY:
				groupBy = (GroupBy) item;
				groupByIndex = transformations.size();
				transformations.add(groupBy(groupBy));
				break;
			case FILTER:
				Expression filter = ((Filter) item).getFilterOption().getExpression();
				if (select != null && groupBy != null && hasAggregate(filter)) {
					// it goes before the groupby, which then groups the rows that are left
					CqnTransformation rowFilter = filterByAggregate(select, transformations.subList(0, groupByIndex),
							groupBy, filter);
					transformations.add(groupByIndex++, rowFilter);
				} else {
					transformations.add(CqnFilterTransformation.filter(expressionParser.parseFilter(filter)));
				}
				break;
			case ORDERBY:
				transformations.add(CqnOrderByTransformation
						.orderBy(OrderByConverter.toSortSpecs(((OrderBy) item).getOrderByOption(), expressionParser)));
				break;
			case TOP:
				transformations.add(CqnTopTransformation.top(((Top) item).getTopOption().getValue()));
				break;
			case SKIP:
				transformations.add(CqnSkipTransformation.skip(((Skip) item).getSkipOption().getValue()));
				break;
			case SEARCH:
				transformations.add(
						CqnSearchTransformation.search(SearchConverter.convertSearchOption(((Search) item).getSearchOption())));
				break;
			case COMPUTE:
				transformations.add(CqnComputeTransformation.compute(((Compute) item).getExpressions().stream()
						.map(c -> ((Value<?>) expressionParser.parseValue(c.getExpression())).as(c.getAlias()).asValue())
						.toList()));
				break;
			case IDENTITY:
				// adds no transformation: the select stays as it is
				break;
			case CUSTOM_FUNCTION:
				CustomFunction function = (CustomFunction) item;
				if (!TopLevelsTransformation.handles(function)) {
					throw new ErrorStatusException(ErrorStatuses.NOT_IMPLEMENTED);
				}
				transformations.add(TopLevelsTransformation.topLevels(function, expressionParser));
				break;
			default:
				// concat inside a nested transformation, expand, topcount and the like
				throw new ErrorStatusException(ErrorStatuses.NOT_IMPLEMENTED);
			}
		}
		return transformations;
	}

	/**
	 * groupby((dimensions), transformations): the transformations, usually one aggregate, work per
	 * group.
	 */
	private CqnGroupByTransformation groupBy(GroupBy groupBy) {
		List<CqnValue> dimensions = new ArrayList<>();
		for (GroupByItem groupByItem : groupBy.getGroupByItems()) {
			if (groupByItem.isRollupAll() || !groupByItem.getRollup().isEmpty()) {
				throw new ErrorStatusException(ErrorStatuses.NOT_IMPLEMENTED);
			}
			dimensions.add(CQL.get(expressionParser.toSegmentList(groupByItem.getPath())));
		}
		List<CqnTransformation> perGroup = groupBy.getApplyOption() == null ? List.of()
				: new ApplyHandler(groupBy.getApplyOption().getApplyItems(), expressionParser).getTransformations(0);
		return CqnGroupByTransformation.groupBy(dimensions, perGroup);
	}

	/**
	 * The filter keeps the rows whose group passes: exists (SELECT dimensions from rows where
	 * dimensions = $outer.dimensions group by dimensions having filter), where rows are those that
	 * the transformations before the groupby give.
	 */
	private CqnTransformation filterByAggregate(Select<?> select, List<CqnTransformation> beforeGroupBy,
			GroupBy groupBy, Expression filter) {
		TransformationToSelect rows = new TransformationToSelect(
				Select.copy(select).transformations(new ArrayList<>(beforeGroupBy)));
		rows.applyTransformations();
		Select<?> filtered = new FilterByAggregateTransformation(groupBy.getGroupByItems(), filter, expressionParser)
				.apply(rows.get());
		return CqnFilterTransformation.filter(filtered.where().get());
	}

	/**
	 * stock with sum as total gives sum(stock) as total.
	 */
	private CqnSelectListValue aggregation(AggregateExpression aggregate) {
		Value<?> value = (Value<?>) expressionParser.parseValue(aggregate);
		return (aggregate.getAlias() != null ? value.as(aggregate.getAlias()) : value).asValue();
	}

	/**
	 * Whether the expression calls aggregate(...), e.g. aggregate(stock with sum) gt 10.
	 */
	private static boolean hasAggregate(Expression expression) {
		if (expression instanceof Binary binary) {
			return hasAggregate(binary.getLeftOperand())
					|| (binary.getRightOperand() != null && hasAggregate(binary.getRightOperand()));
		} else if (expression instanceof Unary unary) {
			return hasAggregate(unary.getOperand());
		} else if (expression instanceof Method method) {
			return method.getMethod() == MethodKind.COMPUTE_AGGREGATE
					|| method.getParameters().stream().anyMatch(ApplyHandler::hasAggregate);
		}
		return expression instanceof AggregateExpression;
	}
}
