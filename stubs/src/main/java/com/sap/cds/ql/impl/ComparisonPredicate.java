// Stand-in for the service runtime, which cannot be had here: a comparison of two values.
package com.sap.cds.ql.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;

/**
 * Compares two values; JSON is a flat array [left, symbol, right], and visitors see both operands
 * before this predicate.
 */
public final class ComparisonPredicate extends AbstractPredicate implements CqnComparisonPredicate {

	private final CqnValue left;
	private final Operator operator;
	private final CqnValue right;

	public ComparisonPredicate(CqnValue left, Operator operator, CqnValue right) {
		this.left = left;
		this.operator = operator;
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
	public void accept(CqnVisitor visitor) {
		left.accept(visitor);
		right.accept(visitor);
		visitor.visit(this);
	}

	@Override
	public JsonNode toJsonNode() {
		return Json.F.arrayNode().add(Json.of(left)).add(operator.symbol()).add(Json.of(right));
	}

}
