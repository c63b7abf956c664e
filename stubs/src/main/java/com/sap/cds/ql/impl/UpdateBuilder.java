// Stand-in for the service runtime, which cannot be had here: an update statement.
package com.sap.cds.ql.impl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

/**
 * Keeps the target ref, one data map and an optional where predicate set by chained calls, and
 * renders them as JSON {"UPDATE": {entity, data, where}}, leaving out where while it is unset.
 */
public final class UpdateBuilder<T extends StructuredType<?>> implements Update<T>, Json.Node {

	private final CqnStructuredTypeRef ref;
	private Map<String, Object> data = new LinkedHashMap<>();
	private CqnPredicate where;

	public UpdateBuilder(CqnStructuredTypeRef ref) {
		this.ref = ref;
	}

	@Override
	public CqnStructuredTypeRef ref() {
		return ref;
	}

	@Override
	public Map<String, Object> data() {
		return data;
	}

	@Override
	public List<Map<String, Object>> entries() {
		return List.of(data);
	}

	@Override
	public Optional<CqnPredicate> where() {
		return Optional.ofNullable(where);
	}

	@Override
	public Update<T> data(Map<String, ?> data) {
		this.data = new LinkedHashMap<>(data);
		return this;
	}

	@Override
	public Update<T> where(CqnPredicate predicate) {
		this.where = predicate;
		return this;
	}

	@Override
	public JsonNode toJsonNode() {
		ObjectNode statement = Json.F.objectNode();
		statement.set("entity", Json.of(ref));
		statement.set("data", Json.value(data));
		if (where != null) {
			statement.set("where", Json.xpr(where));
		}
		ObjectNode o = Json.F.objectNode();
		o.set("UPDATE", statement);
		return o;
	}

	@Override
	public String toJson() {
		return Json.text(toJsonNode());
	}

	@Override
	public String toString() {
		return toJson();
	}

}
