// Stand-in for the service runtime, which cannot be had here: the null value.
package com.sap.cds.impl.builder.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnNullValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.impl.AbstractValue;
import com.sap.cds.ql.impl.Json;

public class CqnNull extends AbstractValue<Object> implements CqnNullValue {

	private static final CqnNull INSTANCE = new CqnNull(null);

	private CqnNull(String alias) {
		super(alias);
	}

	public static CqnNull getInstance() {
		return INSTANCE;
	}

	@Override
	public Value<Object> as(String alias) {
		return alias == null ? INSTANCE : new CqnNull(alias);
	}

	@Override
	public void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	protected JsonNode valueJson() {
		ObjectNode o = Json.F.objectNode();
		o.putNull("val");
		return o;
	}

}
