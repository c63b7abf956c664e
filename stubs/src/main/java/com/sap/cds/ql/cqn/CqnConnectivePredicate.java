// Stand-in for the service runtime, which cannot be had here: predicates joined with and / or.
package com.sap.cds.ql.cqn;

import java.util.List;

public interface CqnConnectivePredicate extends CqnPredicate {

	Operator operator();

	/**
	 * The joined predicates; none means true for and, false for or.
	 */
	List<CqnPredicate> predicates();

	enum Operator {
		AND, OR
	}

}
