// Stand-in for the service runtime, which cannot be had here: a path of resolved segments, from a root type to the current one.
package com.sap.cds.ql.cqn;

public interface Path extends Iterable<ResolvedSegment> {

	ResolvedSegment root();

	ResolvedSegment target();

}
