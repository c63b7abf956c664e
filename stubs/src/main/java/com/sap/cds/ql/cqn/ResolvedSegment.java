// Stand-in for the service runtime, which cannot be had here: a segment of a reference, resolved against the model.
package com.sap.cds.ql.cqn;

import java.util.Map;

import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;

public interface ResolvedSegment {

	CqnReference.Segment segment();

	/**
	 * The entity or structured type the segment leads to.
	 */
	CdsStructuredType type();

	/**
	 * The element (association or structure) of the previous type; null for the root segment.
	 */
	CdsElement element();

	/**
	 * The key values given in the filter of the segment.
	 */
	Map<String, Object> keyValues();

}
