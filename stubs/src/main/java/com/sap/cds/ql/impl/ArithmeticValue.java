// Stand-in for the service runtime, which cannot be had here: a binary arithmetic expression.
package com.sap.cds.ql.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;

/**
 * Holds a binary arithmetic expression; JSON is an xpr object [left, symbol, right], as builds a
 * new instance, and visitors see left, right, then this.
 */
public final class ArithmeticValue<T> extends AbstractValue<T> implements CqnArithmeticExpression {

	private final Operator operator;
	private final CqnValue left;
	private final CqnValue right;

	public ArithmeticValue(Operator operator, CqnValue left, CqnValue right, String alias) {
		super(alias);
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	@Override
	public Operator operator() {
		return operator;
	}

	@Override
	public CqnValue left() {
		return left;
	}

	@Override
	public CqnValue right() {
		return right;
	}

	@Override
	public Value<T> as(String alias) {
		return new ArithmeticValue<>(operator, left, right, alias);
	}

	@Override
	public void accept(CqnVisitor visitor) {
		left.accept(visitor);
		right.accept(visitor);
		visitor.visit((CqnArithmeticExpression) this);
	}

	@Override
	protected JsonNode valueJson() {
		ObjectNode o = Json.F.objectNode();
		ArrayNode xpr = o.putArray("xpr");
		xpr.add(Json.of(left)).add(operator.symbol()).add(Json.of(right));
		return o;
	}

}
