// Stand-in for the service runtime, which cannot be had here: a reference to an element (a path of segments).
package com.sap.cds.ql.cqn;

import java.util.stream.Stream;

public interface CqnElementRef extends CqnValue, CqnReference {

	@SuppressWarnings("unchecked")
	default Stream<Segment> stream() {
		return (Stream<Segment>) segments().stream();
	}

	/**
	 * The id of the first segment.
	 */
	default String firstSegment() {
		return segments().get(0).id();
	}

}
