// Stand-in for the service runtime, which cannot be had here: an update statement.
package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface CqnUpdate extends CqnStatement {

	CqnStructuredTypeRef ref();

	/**
	 * The data of the update (the first entry).
	 */
	Map<String, Object> data();

	List<Map<String, Object>> entries();

	Optional<CqnPredicate> where();

}
