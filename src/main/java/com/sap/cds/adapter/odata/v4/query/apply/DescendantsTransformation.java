package com.sap.cds.adapter.odata.v4.query.apply;

import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.transformation.CqnDescendantsTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;

import java.util.List;

/**
 * The descendants(...) transformation of $apply: the descendants of the start nodes that the nested
 * transformations select.
 */
public class DescendantsTransformation extends HierarchySubsetTransformation implements CqnDescendantsTransformation {

	public DescendantsTransformation(CqnStructuredTypeRef hierarchyReference, String hierarchyQualifier,
			CqnElementRef nodeProperty, List<CqnTransformation> transformations, int distanceFromStart,
			boolean keepStart) {
		super(hierarchyReference, hierarchyQualifier, nodeProperty, transformations, distanceFromStart, keepStart);
	}
}
