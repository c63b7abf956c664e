// Stand-in for the service runtime, which cannot be had here: a value tested against a list of values.
package com.sap.cds.ql.impl;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.ql.cqn.CqnInPredicate;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;

public final class InPredicate extends AbstractPredicate implements CqnInPredicate {

	private final CqnValue value;
	private final List<CqnValue> values;

	public InPredicate(CqnValue value, List<? extends CqnValue> values) {
		this.value = value;
		this.values = List.copyOf(values);
	}

	@Override
	public CqnValue value() {
		return value;
	}

	@Override
	public List<CqnValue> values() {
		return values;
	}

	@Override
	public void accept(CqnVisitor visitor) {
		value.accept(visitor);
		values.forEach(v -> v.accept(visitor));
		visitor.visit(this);
	}

	@Override
	public JsonNode toJsonNode() {
		return Json.F.arrayNode().add(Json.of(value)).add("in")
				.add(Json.F.objectNode().set("list", Json.array(values)));
	}

}
