// Stand-in for the service runtime, which cannot be had here: a value in a select list, with an optional alias.
package com.sap.cds.ql.impl;

import java.util.Optional;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;

public final class SelectListValue implements CqnSelectListValue, Json.Node {

	private final CqnValue value;
	private final String alias;

	public SelectListValue(CqnValue value, String alias) {
		this.value = value;
		this.alias = alias;
	}

	@Override
	public CqnValue value() {
		return value;
	}

	@Override
	public Optional<String> alias() {
		return Optional.ofNullable(alias);
	}

	@Override
	public void accept(CqnVisitor visitor) {
		value.accept(visitor);
	}

	@Override
	public JsonNode toJsonNode() {
		JsonNode node = Json.of(value);
		if (alias != null && node instanceof ObjectNode o) {
			o = o.deepCopy();
			o.put("as", alias);
			return o;
		}
		return node;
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
