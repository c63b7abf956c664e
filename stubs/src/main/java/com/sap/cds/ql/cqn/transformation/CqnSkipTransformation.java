// Stand-in for the service runtime, which cannot be had here: the skip(n) transformation.
package com.sap.cds.ql.cqn.transformation;

import com.sap.cds.ql.impl.Transformations;

public interface CqnSkipTransformation extends CqnTransformation {

	static CqnSkipTransformation skip(long skip) {
		return new Transformations.Skip(skip);
	}

	long skip();

	@Override
	default Kind kind() {
		return Kind.SKIP;
	}

}
