// Stand-in for the service runtime, which cannot be had here: an update statement builder.
package com.sap.cds.ql;

import java.util.Map;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.impl.UpdateBuilder;

public interface Update<T extends StructuredType<?>> extends CqnUpdate {

	static Update<?> entity(StructuredType<?> type) {
		return new UpdateBuilder<>(type.asRef());
	}

	static Update<?> entity(String entityName) {
		return entity(CQL.entity(entityName));
	}

	Update<T> data(Map<String, ?> data);

	/**
	 * Replaces the where clause.
	 */
	Update<T> where(CqnPredicate predicate);

}
