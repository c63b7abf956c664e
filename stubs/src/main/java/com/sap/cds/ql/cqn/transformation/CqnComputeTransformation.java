// Stand-in for the service runtime, which cannot be had here: the compute(... as alias) transformation: adds computed values to each row.
package com.sap.cds.ql.cqn.transformation;

import java.util.List;

import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.impl.Transformations;
import com.sap.cds.reflect.CdsStructuredType;

public interface CqnComputeTransformation extends CqnTransformation {

	static CqnComputeTransformation compute(List<? extends CqnSelectListValue> computations) {
		return new Transformations.Compute(List.copyOf(computations));
	}

	List<CqnSelectListValue> computations();

	@Override
	default Kind kind() {
		return Kind.COMPUTE;
	}

	@Override
	default CdsStructuredType rowType(CdsStructuredType input) {
		return Transformations.rowType(input, Transformations.elementNames(input), computations());
	}

}
