// Stand-in for the service runtime, which cannot be had here: predicates joined with and (empty: true).
package com.sap.cds.impl.builder.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.impl.Connective;

public class Conjunction extends Connective {

	public Conjunction(List<? extends CqnPredicate> predicates) {
		super(Operator.AND, predicates);
	}

	public Conjunction(Predicate left, Predicate right) {
		this(List.of(left, right));
	}

	/**
	 * Collects predicates into one joined with and.
	 */
	public static Collector<CqnPredicate, ?, ? extends CqnPredicate> and() {
		return Collectors.collectingAndThen(Collectors.toCollection(ArrayList::new),
				list -> Connective.of(Operator.AND, list));
	}

}
