// Stand-in for the service runtime, which cannot be had here: the descendants(...) hierarchy transformation.
package com.sap.cds.ql.cqn.transformation;

public interface CqnDescendantsTransformation extends CqnHierarchySubsetTransformation {

	@Override
	default Kind kind() {
		return Kind.DESCENDANTS;
	}

}
