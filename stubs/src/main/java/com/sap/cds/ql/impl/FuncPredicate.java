// Stand-in for the service runtime, which cannot be had here: a boolean function call used as a predicate (contains, startswith, endswith, matchespattern).
package com.sap.cds.ql.impl;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;

public final class FuncPredicate extends AbstractPredicate implements CqnFunc {

	private final String func;
	private final List<CqnValue> args;

	public FuncPredicate(String func, List<? extends CqnValue> args) {
		this.func = func.toLowerCase();
		this.args = List.copyOf(args);
	}

	@Override
	public String func() {
		return func;
	}

	@Override
	public List<CqnValue> args() {
		return args;
	}

	@Override
	public void accept(CqnVisitor visitor) {
		args.forEach(a -> a.accept(visitor));
		visitor.visit(this);
	}

	@Override
	public JsonNode toJsonNode() {
		return Json.F.arrayNode().add(FuncValue.json(func, args));
	}

}
