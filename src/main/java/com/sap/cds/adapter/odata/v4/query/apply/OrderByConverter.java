package com.sap.cds.adapter.odata.v4.query.apply;

import com.sap.cds.adapter.odata.v4.query.ExpressionParser;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnSortSpecification;

import java.util.List;

import org.apache.olingo.server.api.uri.queryoption.OrderByOption;

/**
 * Converts an OData $orderby, or the orderby of a $apply, into CQN sort specifications, keeping
 * the order of the items.
 */
public class OrderByConverter {

	private OrderByConverter() {
	}

	public static List<CqnSortSpecification> toSortSpecs(OrderByOption orderByOption,
			ExpressionParser expressionParser) {
		return orderByOption.getOrders().stream()
				.map(item -> CQL.sort(expressionParser.parseValue(item.getExpression()),
						item.isDescending() ? CqnSortSpecification.Order.DESC : CqnSortSpecification.Order.ASC))
				.toList();
	}
}
