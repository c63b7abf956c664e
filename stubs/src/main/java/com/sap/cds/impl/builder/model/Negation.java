// Stand-in for the service runtime, which cannot be had here: a negated predicate.
package com.sap.cds.impl.builder.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.impl.AbstractPredicate;
import com.sap.cds.ql.impl.Json;

public class Negation extends AbstractPredicate implements CqnNegation {

	private final CqnPredicate predicate;

	private Negation(CqnPredicate predicate) {
		this.predicate = predicate;
	}

	public static Predicate not(CqnPredicate predicate) {
		return new Negation(predicate);
	}

	@Override
	public CqnPredicate predicate() {
		return predicate;
	}

	@Override
	public void accept(CqnVisitor visitor) {
		predicate.accept(visitor);
		visitor.visit(this);
	}

	@Override
	public JsonNode toJsonNode() {
		ArrayNode xpr = Json.F.arrayNode().add("not");
		xpr.add(Json.F.objectNode().set("xpr", Json.xpr(predicate)));
		return xpr;
	}

}
