// Stand-in for the service runtime, which cannot be had here: a delete statement builder.
package com.sap.cds.ql;

import java.util.Collection;

import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.impl.DeleteBuilder;

public interface Delete<T extends StructuredType<?>> extends CqnDelete {

	static Delete<?> from(StructuredType<?> type) {
		return new DeleteBuilder<>(type.asRef());
	}

	/**
	 * Adds "name = :name" for each name to the where clause; the values come from the parameter
	 * sets the statement is run with.
	 */
	Delete<T> byParams(Collection<String> paramNames);

	/**
	 * Replaces the where clause.
	 */
	Delete<T> where(CqnPredicate predicate);

}
