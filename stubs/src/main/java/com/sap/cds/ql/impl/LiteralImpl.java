// Stand-in for the service runtime, which cannot be had here: a literal value.
package com.sap.cds.ql.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.ql.Literal;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnVisitor;

public final class LiteralImpl<T> extends AbstractValue<T> implements Literal<T> {

	private final T value;

	public LiteralImpl(T value, String alias) {
		super(alias);
		this.value = value;
	}

	@Override
	public T value() {
		return value;
	}

	@Override
	public CqnLiteral<String> asString() {
		return new LiteralImpl<>(value == null ? null : value.toString(), null);
	}

	@Override
	public Literal<T> as(String alias) {
		return new LiteralImpl<>(value, alias);
	}

	@Override
	public void accept(CqnVisitor visitor) {
		visitor.visit((CqnLiteral<?>) this);
	}

	@Override
	protected JsonNode valueJson() {
		ObjectNode o = Json.F.objectNode();
		o.set("val", Json.value(value));
		return o;
	}

}
