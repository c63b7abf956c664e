// Stand-in for the service runtime, which cannot be had here: the top(n) transformation.
package com.sap.cds.ql.cqn.transformation;

import com.sap.cds.ql.impl.Transformations;

public interface CqnTopTransformation extends CqnTransformation {

	static CqnTopTransformation top(long top) {
		return new Transformations.Top(top);
	}

	long top();

	@Override
	default Kind kind() {
		return Kind.TOP;
	}

}
