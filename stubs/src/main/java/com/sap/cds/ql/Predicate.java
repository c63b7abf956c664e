// Stand-in for the service runtime, which cannot be had here: a predicate that can be combined with and / or / not.
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnPredicate;

public interface Predicate extends CqnPredicate {

	Predicate and(CqnPredicate other);

	Predicate or(CqnPredicate other);

	Predicate not();

}
