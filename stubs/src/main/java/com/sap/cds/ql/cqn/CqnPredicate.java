// Stand-in for the service runtime, which cannot be had here: a predicate (comparison, connective, negation, in, exists, any/all, search).
package com.sap.cds.ql.cqn;

public interface CqnPredicate extends CqnToken {

}
