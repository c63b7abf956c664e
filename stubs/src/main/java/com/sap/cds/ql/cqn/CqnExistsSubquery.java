// Stand-in for the service runtime, which cannot be had here: exists over a sub-select, whose refs starting with $outer point to the row of the enclosing query.
package com.sap.cds.ql.cqn;

public interface CqnExistsSubquery extends CqnPredicate {

	/**
	 * The first segment id of a reference in the sub-select that points at the enclosing row.
	 */
	String OUTER = "$outer";

	CqnSelect subquery();

}
