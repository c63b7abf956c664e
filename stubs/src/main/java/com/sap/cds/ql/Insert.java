// Stand-in for the service runtime, which cannot be had here: an insert statement builder.
package com.sap.cds.ql;

import java.util.List;
import java.util.Map;

import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.impl.InsertBuilder;

public interface Insert extends CqnInsert {

	static Insert into(StructuredType<?> type) {
		return new InsertBuilder(type.asRef());
	}

	static Insert into(String entityName) {
		return into(CQL.entity(entityName));
	}

	Insert entry(Map<String, ?> entry);

	Insert entries(List<? extends Map<String, ?>> entries);

}
