// Stand-in for the service runtime, which cannot be had here: any / all over the rows an association path leads to (OData lambda any / all, exists).
package com.sap.cds.ql.cqn;

import java.util.Optional;

public interface CqnMatchPredicate extends CqnPredicate {

	/**
	 * The association path, relative to the row being tested.
	 */
	CqnStructuredTypeRef ref();

	/**
	 * The predicate on the target rows; empty means "there is a target row".
	 */
	Optional<CqnPredicate> predicate();

	Quantifier quantifier();

	enum Quantifier {
		ANY, ALL
	}

}
