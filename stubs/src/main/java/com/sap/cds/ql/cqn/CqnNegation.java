// Stand-in for the service runtime, which cannot be had here: a negated predicate.
package com.sap.cds.ql.cqn;

public interface CqnNegation extends CqnPredicate {

	CqnPredicate predicate();

}
