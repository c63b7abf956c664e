// Stand-in for the service runtime, which cannot be had here: predicates joined with or (empty: false).
package com.sap.cds.impl.builder.model;

import java.util.List;

import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.impl.Connective;

public class Disjunction extends Connective {

	public Disjunction(List<? extends CqnPredicate> predicates) {
		super(Operator.OR, predicates);
	}

	public Disjunction(Predicate left, Predicate right) {
		this(List.of(left, right));
	}

}
