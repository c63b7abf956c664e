// Stand-in for the service runtime, which cannot be had here: a delete statement.
package com.sap.cds.ql.cqn;

import java.util.Optional;

public interface CqnDelete extends CqnStatement {

	CqnStructuredTypeRef ref();

	Optional<CqnPredicate> where();

}
