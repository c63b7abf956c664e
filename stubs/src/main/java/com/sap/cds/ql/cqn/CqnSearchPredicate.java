// Stand-in for the service runtime, which cannot be had here: a search term, matched against the searchable string elements of a row.
package com.sap.cds.ql.cqn;

public interface CqnSearchPredicate extends CqnPredicate {

	String searchTerm();

	/**
	 * True if the term is the raw search string, passed through without parsing.
	 */
	default boolean isPassThrough() {
		return false;
	}

}
