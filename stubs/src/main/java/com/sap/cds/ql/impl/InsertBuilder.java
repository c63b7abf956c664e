// Stand-in for the service runtime, which cannot be had here: an insert statement.
package com.sap.cds.ql.impl;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

public final class InsertBuilder extends EntriesStatement implements Insert {

	public InsertBuilder(CqnStructuredTypeRef ref) {
		super(ref);
	}

	@Override
	public Insert entry(Map<String, ?> entry) {
		add(entry);
		return this;
	}

	@Override
	public Insert entries(List<? extends Map<String, ?>> entries) {
		set(entries);
		return this;
	}

	@Override
	public JsonNode toJsonNode() {
		return json("INSERT", "into");
	}

}
