// Stand-in for the service runtime, which cannot be had here: the result of analysing a reference: root and target entity, their keys, the resolved segments.
package com.sap.cds.ql.cqn;

import java.util.Iterator;
import java.util.Map;

import com.sap.cds.reflect.CdsEntity;

public interface AnalysisResult extends Path {

	CdsEntity rootEntity();

	CdsEntity targetEntity();

	Map<String, Object> rootKeys();

	/**
	 * The key values of the last segment.
	 */
	Map<String, Object> targetKeys();

	default Map<String, Object> targetKeyValues() {
		return targetKeys();
	}

	/**
	 * The segments from the last to the first.
	 */
	Iterator<ResolvedSegment> reverse();

}
