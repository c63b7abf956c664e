// Stand-in for the service runtime, which cannot be had here: the filter(...) transformation.
package com.sap.cds.ql.cqn.transformation;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.impl.Transformations;

public interface CqnFilterTransformation extends CqnTransformation {

	static CqnFilterTransformation filter(CqnPredicate predicate) {
		return new Transformations.Filter(predicate);
	}

	CqnPredicate filter();

	@Override
	default Kind kind() {
		return Kind.FILTER;
	}

}
