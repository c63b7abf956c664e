// Stand-in for the service runtime, which cannot be had here: the identity transformation.
package com.sap.cds.ql.cqn.transformation;

import com.sap.cds.ql.impl.Transformations;

public interface CqnIdentityTransformation extends CqnTransformation {

	static CqnIdentityTransformation identity() {
		return Transformations.IDENTITY;
	}

	@Override
	default Kind kind() {
		return Kind.IDENTITY;
	}

}
