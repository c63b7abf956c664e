// Stand-in for the service runtime, which cannot be had here: an upsert statement.
package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Map;

public interface CqnUpsert extends CqnStatement {

	CqnStructuredTypeRef ref();

	List<Map<String, Object>> entries();

}
