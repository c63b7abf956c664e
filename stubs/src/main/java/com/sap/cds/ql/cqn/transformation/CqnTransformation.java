// Stand-in for the service runtime, which cannot be had here: a transformation of $apply on the rows of a select (filter, groupby, aggregate, hierarchy ...); all methods are default.
package com.sap.cds.ql.cqn.transformation;

import com.sap.cds.reflect.CdsStructuredType;

public interface CqnTransformation {

	default Kind kind() {
		return Kind.OTHER;
	}

	/**
	 * The type of the rows this transformation produces from rows of the given type.
	 */
	default CdsStructuredType rowType(CdsStructuredType input) {
		return input;
	}

	default String toJson() {
		return "{\"" + kind().name().toLowerCase() + "\":true}";
	}

	enum Kind {
		FILTER, SEARCH, ORDERBY, TOP, SKIP, AGGREGATE, GROUPBY, COMPUTE, TOPLEVELS, ANCESTORS, DESCENDANTS,
		OTHER
	}

}
