// Stand-in for the service runtime, which cannot be had here: the groupby((dimensions), transformations) transformation.
package com.sap.cds.ql.cqn.transformation;

import java.util.List;

import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.Transformations;
import com.sap.cds.reflect.CdsStructuredType;

public interface CqnGroupByTransformation extends CqnTransformation {

	static CqnGroupByTransformation groupBy(List<? extends CqnValue> dimensions,
			List<? extends CqnTransformation> transformations) {
		return new Transformations.GroupBy(List.copyOf(dimensions), List.copyOf(transformations));
	}

	/**
	 * The references to group by.
	 */
	List<CqnValue> dimensions();

	/**
	 * The transformations applied per group (usually one aggregate).
	 */
	List<CqnTransformation> transformations();

	@Override
	default Kind kind() {
		return Kind.GROUPBY;
	}

	@Override
	default CdsStructuredType rowType(CdsStructuredType input) {
		return Transformations.groupByRowType(input, this);
	}

}
