// Stand-in for the service runtime, which cannot be had here: an upsert statement builder.
package com.sap.cds.ql;

import java.util.List;
import java.util.Map;

import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.ql.impl.UpsertBuilder;

public interface Upsert extends CqnUpsert {

	static Upsert into(StructuredType<?> type) {
		return new UpsertBuilder(type.asRef());
	}

	Upsert entry(Map<String, ?> entry);

	Upsert entries(List<? extends Map<String, ?>> entries);

}
