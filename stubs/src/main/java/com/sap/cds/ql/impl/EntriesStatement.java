// Stand-in for the service runtime, which cannot be had here: the common part of insert and upsert: a target and entries.
package com.sap.cds.ql.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

/**
 * Holds a target and rows; add and set copy each entry into a LinkedHashMap, and json nests target
 * and entries under the kind key.
 */
abstract class EntriesStatement implements Json.Node {

	protected final CqnStructuredTypeRef ref;
	protected List<Map<String, Object>> entries = new ArrayList<>();

	EntriesStatement(CqnStructuredTypeRef ref) {
		this.ref = ref;
	}

	public CqnStructuredTypeRef ref() {
		return ref;
	}

	public List<Map<String, Object>> entries() {
		return entries;
	}

	void add(Map<String, ?> entry) {
		entries.add(new LinkedHashMap<>(entry));
	}

	void set(List<? extends Map<String, ?>> entries) {
		this.entries = new ArrayList<>();
		entries.forEach(this::add);
	}

	JsonNode json(String kind, String target) {
		ObjectNode statement = Json.F.objectNode();
		statement.set(target, Json.of(ref));
		ArrayNode array = statement.putArray("entries");
		entries.forEach(e -> array.add(Json.value(e)));
		ObjectNode o = Json.F.objectNode();
		o.set(kind, statement);
		return o;
	}

	public String toJson() {
		return Json.text(toJsonNode());
	}

	@Override
	public String toString() {
		return toJson();
	}

}
