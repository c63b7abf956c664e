// Stand-in for the service runtime, which cannot be had here: the rows a statement or event produced.
package com.sap.cds;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public interface Result extends Iterable<Row> {

	/** The only row; fails when there is not exactly one. */
	Row single();

	Optional<Row> first();

	List<Row> list();

	Stream<Row> stream();

	/** Affected rows of a write, or the number of rows read. */
	long rowCount();

	/** The count of all matching rows when the select asked for an inline count, else -1. */
	long inlineCount();

}
