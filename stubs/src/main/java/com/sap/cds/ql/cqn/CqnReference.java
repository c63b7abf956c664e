// Stand-in for the service runtime, which cannot be had here: a path of segments, each with an id and an optional filter.
package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Optional;

public interface CqnReference extends CqnToken {

	List<? extends Segment> segments();

	/**
	 * The last segment.
	 */
	default Segment targetSegment() {
		return segments().get(segments().size() - 1);
	}

	/**
	 * The segment ids joined with dots.
	 */
	default String path() {
		StringBuilder path = new StringBuilder();
		for (Segment s : segments()) {
			if (path.length() > 0) {
				path.append('.');
			}
			path.append(s.id());
		}
		return path.toString();
	}

	interface Segment {

		String id();

		/**
		 * The filter of the segment, e.g. the key predicate of Books[ID=5].
		 */
		Optional<CqnPredicate> filter();

		String toJson();

	}

}
