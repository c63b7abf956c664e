// Stand-in for the service runtime, which cannot be had here: a function call as a value (tolower, year, sum, count ...).
package com.sap.cds.ql.impl;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;

public final class FuncValue<T> extends AbstractValue<T> implements CqnFunc {

	private final String func;
	private final List<CqnValue> args;

	public FuncValue(String func, List<? extends CqnValue> args, String alias) {
		super(alias);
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
	public Value<T> as(String alias) {
		return new FuncValue<>(func, args, alias);
	}

	@Override
	public void accept(CqnVisitor visitor) {
		args.forEach(a -> a.accept(visitor));
		visitor.visit((CqnFunc) this);
	}

	static JsonNode json(String func, List<CqnValue> args) {
		ObjectNode o = Json.F.objectNode();
		o.put("func", func);
		if (args.isEmpty() && "count".equals(func)) {
			o.putArray("args").add("*");
		} else {
			o.set("args", Json.array(args));
		}
		return o;
	}

	@Override
	protected JsonNode valueJson() {
		return json(func, args);
	}

}
