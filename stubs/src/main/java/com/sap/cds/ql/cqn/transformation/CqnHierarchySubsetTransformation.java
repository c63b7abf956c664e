// Stand-in for the service runtime, which cannot be had here: the common part of the ancestors and descendants hierarchy transformations.
package com.sap.cds.ql.cqn.transformation;

import java.util.List;

import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

public interface CqnHierarchySubsetTransformation extends CqnHierarchyTransformation {

	CqnStructuredTypeRef hierarchyReference();

	String hierarchyQualifier();

	CqnElementRef nodeProperty();

	/**
	 * The transformations that select the start nodes.
	 */
	List<CqnTransformation> transformations();

	/**
	 * The maximum distance from a start node, -1 for any.
	 */
	int distanceFromStart();

	boolean keepStart();

}
