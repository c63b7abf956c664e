// Stand-in for the service runtime, which cannot be had here: an upsert statement.
package com.sap.cds.ql.impl;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

public final class UpsertBuilder extends EntriesStatement implements Upsert {

	public UpsertBuilder(CqnStructuredTypeRef ref) {
		super(ref);
	}

	@Override
	public Upsert entry(Map<String, ?> entry) {
		add(entry);
		return this;
	}

	@Override
	public Upsert entries(List<? extends Map<String, ?>> entries) {
		set(entries);
		return this;
	}

	@Override
	public JsonNode toJsonNode() {
		return json("UPSERT", "into");
	}

}
