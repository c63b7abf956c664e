// Stand-in for the service runtime, which cannot be had here: the orderby(...) transformation.
package com.sap.cds.ql.cqn.transformation;

import java.util.List;

import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.impl.Transformations;

public interface CqnOrderByTransformation extends CqnTransformation {

	static CqnOrderByTransformation orderBy(List<CqnSortSpecification> sortSpecifications) {
		return new Transformations.OrderBy(sortSpecifications);
	}

	List<CqnSortSpecification> orderBy();

	@Override
	default Kind kind() {
		return Kind.ORDERBY;
	}

}
