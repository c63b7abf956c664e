// Stand-in for the service runtime, which cannot be had here: a named parameter, bound from a parameter set when the statement runs.
package com.sap.cds.ql.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnParameter;
import com.sap.cds.ql.cqn.CqnVisitor;

public final class ParameterValue<T> extends AbstractValue<T> implements CqnParameter {

	private final String name;

	public ParameterValue(String name, String alias) {
		super(alias);
		this.name = name;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public Value<T> as(String alias) {
		return new ParameterValue<>(name, alias);
	}

	@Override
	public void accept(CqnVisitor visitor) {
		visitor.visit((CqnParameter) this);
	}

	@Override
	protected JsonNode valueJson() {
		ObjectNode o = Json.F.objectNode();
		o.putArray("ref").add(name);
		o.put("param", true);
		return o;
	}

}
