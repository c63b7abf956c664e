// Stand-in for the service runtime, which cannot be had here: the aggregate(...) transformation: aggregated values with their aliases, one row (per group).
package com.sap.cds.ql.cqn.transformation;

import java.util.List;

import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.impl.Transformations;
import com.sap.cds.reflect.CdsStructuredType;

public interface CqnAggregateTransformation extends CqnTransformation {

	/**
	 * @param aggregations values such as {@code CQL.func("sum", CQL.get("price")).as("total")}
	 */
	static CqnAggregateTransformation aggregate(List<? extends CqnSelectListValue> aggregations) {
		return new Transformations.Aggregate(List.copyOf(aggregations));
	}

	List<CqnSelectListValue> aggregations();

	@Override
	default Kind kind() {
		return Kind.AGGREGATE;
	}

	@Override
	default CdsStructuredType rowType(CdsStructuredType input) {
		return Transformations.rowType(input, List.of(), aggregations());
	}

}
