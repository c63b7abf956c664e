// Stand-in for the service runtime, which cannot be had here: predicates joined with and / or; an empty and is true, an empty or is false.
package com.sap.cds.ql.impl;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.Disjunction;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnVisitor;

public abstract class Connective extends AbstractPredicate implements CqnConnectivePredicate {

	private final Operator operator;
	private final List<CqnPredicate> predicates;

	protected Connective(Operator operator, List<? extends CqnPredicate> predicates) {
		this.operator = operator;
		this.predicates = List.copyOf(predicates);
	}

	/**
	 * Joins the predicates, flattening nested ones of the same operator and dropping the neutral
	 * ones (true in and, false in or); a single remaining predicate is returned as it is.
	 */
	public static Predicate of(Operator operator, List<? extends CqnPredicate> predicates) {
		List<CqnPredicate> flat = new ArrayList<>();
		for (CqnPredicate p : predicates) {
			if (p == null) {
				continue;
			}
			if (p instanceof CqnConnectivePredicate c && c.operator() == operator) {
				flat.addAll(c.predicates());
			} else {
				flat.add(p);
			}
		}
		if (flat.size() == 1 && flat.get(0) instanceof Predicate single) {
			return single;
		}
		return operator == Operator.AND ? new Conjunction(flat) : new Disjunction(flat);
	}

	@Override
	public Operator operator() {
		return operator;
	}

	@Override
	public List<CqnPredicate> predicates() {
		return predicates;
	}

	@Override
	public void accept(CqnVisitor visitor) {
		predicates.forEach(p -> p.accept(visitor));
		visitor.visit(this);
	}

	@Override
	public JsonNode toJsonNode() {
		ArrayNode xpr = Json.F.arrayNode();
		if (predicates.isEmpty()) {
			xpr.add(Json.F.objectNode().put("val", operator == Operator.AND));
			return xpr;
		}
		for (CqnPredicate p : predicates) {
			if (xpr.size() > 0) {
				xpr.add(operator.name().toLowerCase());
			}
			Json.addOperand(xpr, p);
		}
		return xpr;
	}

}
