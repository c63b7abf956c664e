// Stand-in for the service runtime, which cannot be had here: the ancestors(...) hierarchy transformation.
package com.sap.cds.ql.cqn.transformation;

public interface CqnAncestorsTransformation extends CqnHierarchySubsetTransformation {

	@Override
	default Kind kind() {
		return Kind.ANCESTORS;
	}

}
