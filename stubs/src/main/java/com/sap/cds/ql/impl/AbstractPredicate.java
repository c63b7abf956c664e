// Stand-in for the service runtime, which cannot be had here: the common part of all predicates: and, or, not, JSON.
package com.sap.cds.ql.impl;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.impl.builder.model.Negation;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnPredicate;

public abstract class AbstractPredicate implements Predicate, Json.Node {

	@Override
	public Predicate and(CqnPredicate other) {
		return Connective.of(CqnConnectivePredicate.Operator.AND, List.of(this, other));
	}

	@Override
	public Predicate or(CqnPredicate other) {
		return Connective.of(CqnConnectivePredicate.Operator.OR, List.of(this, other));
	}

	@Override
	public Predicate not() {
		return Negation.not(this);
	}

	/**
	 * The predicate as an xpr array.
	 */
	@Override
	public abstract JsonNode toJsonNode();

	@Override
	public String toJson() {
		return Json.text(toJsonNode());
	}

	@Override
	public String toString() {
		return toJson();
	}

}
