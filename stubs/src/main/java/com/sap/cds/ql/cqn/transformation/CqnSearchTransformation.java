// Stand-in for the service runtime, which cannot be had here: the search(...) transformation.
package com.sap.cds.ql.cqn.transformation;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.impl.Transformations;

public interface CqnSearchTransformation extends CqnTransformation {

	static CqnSearchTransformation search(CqnPredicate search) {
		return new Transformations.Search(search);
	}

	CqnPredicate search();

	@Override
	default Kind kind() {
		return Kind.SEARCH;
	}

}
