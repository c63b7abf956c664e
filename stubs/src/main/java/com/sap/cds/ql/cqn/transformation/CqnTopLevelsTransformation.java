// Stand-in for the service runtime, which cannot be had here: the TopLevels hierarchy transformation (nodes down to a level, some expanded further).
package com.sap.cds.ql.cqn.transformation;

import java.util.Map;

import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

public interface CqnTopLevelsTransformation extends CqnHierarchyTransformation {

	CqnStructuredTypeRef hierarchyReference();

	String hierarchyQualifier();

	CqnElementRef nodeProperty();

	/**
	 * The number of levels, -1 for all.
	 */
	long levels();

	/**
	 * Node id to the number of levels to expand below it.
	 */
	Map<Object, Long> expandLevels();

	@Override
	default Kind kind() {
		return Kind.TOPLEVELS;
	}

}
