// Stand-in for the service runtime, which cannot be had here: the common part of all values: alias, comparisons, functions, arithmetic, sorting.
package com.sap.cds.ql.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.impl.builder.model.CqnNull;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnValue;

/**
 * Builds query values that carry an optional alias and derive comparisons, function calls and
 * arithmetic from themselves. Each derived expression starts from self(), which drops the alias
 * through as(null), so an aliased price as p turns into plain price inside eq or plus. Raw
 * arguments pass through toValue, where null becomes the null value and other non-value objects
 * become literals. toJsonNode adds "as" only to a deep copy of an object node from valueJson,
 * leaving that node unchanged, and asValue keeps the alias beside the unaliased value.
 */
public abstract class AbstractValue<T> implements Value<T>, Json.Node {

	protected final String alias;

	protected AbstractValue(String alias) {
		this.alias = alias;
	}

	/**
	 * The JSON of the value without its alias.
	 */
	protected abstract JsonNode valueJson();

	@Override
	public Optional<String> alias() {
		return Optional.ofNullable(alias);
	}

	@Override
	public JsonNode toJsonNode() {
		JsonNode node = valueJson();
		if (alias != null && node instanceof ObjectNode o) {
			o = o.deepCopy();
			o.put("as", alias);
			return o;
		}
		return node;
	}

	@Override
	public String toJson() {
		return Json.text(toJsonNode());
	}

	@Override
	public String toString() {
		return toJson();
	}

	@Override
	public CqnSelectListValue asValue() {
		return new SelectListValue(alias == null ? this : as(null), alias);
	}

	private CqnValue self() {
		return alias == null ? this : as(null);
	}

	/**
	 * A value as it is, or a literal (null: the null value).
	 */
	public static CqnValue toValue(Object value) {
		if (value instanceof CqnValue v) {
			return v;
		}
		if (value == null) {
			return CqnNull.getInstance();
		}
		return new LiteralImpl<>(value, null);
	}

	private Predicate compare(Operator op, Object value) {
		return new ComparisonPredicate(self(), op, toValue(value));
	}

	private <R> Value<R> func(String name, CqnValue... args) {
		CqnValue[] all = new CqnValue[args.length + 1];
		all[0] = self();
		System.arraycopy(args, 0, all, 1, args.length);
		return new FuncValue<>(name, Arrays.asList(all), null);
	}

	private Predicate funcPredicate(String name, CqnValue... args) {
		CqnValue[] all = new CqnValue[args.length + 1];
		all[0] = self();
		System.arraycopy(args, 0, all, 1, args.length);
		return new FuncPredicate(name, Arrays.asList(all));
	}

	private <N extends Number> Value<N> arithmetic(CqnArithmeticExpression.Operator op, Value<?> value) {
		return new ArithmeticValue<>(op, self(), value, null);
	}

	@Override
	public Predicate eq(Object value) {
		return compare(Operator.EQ, value);
	}

	@Override
	public Predicate ne(Object value) {
		return compare(Operator.NE, value);
	}

	@Override
	public Predicate is(Object value) {
		return compare(Operator.IS, value);
	}

	@Override
	public Predicate isNot(Object value) {
		return compare(Operator.IS_NOT, value);
	}

	@Override
	public Predicate gt(Object value) {
		return compare(Operator.GT, value);
	}

	@Override
	public Predicate ge(Object value) {
		return compare(Operator.GE, value);
	}

	@Override
	public Predicate lt(Object value) {
		return compare(Operator.LT, value);
	}

	@Override
	public Predicate le(Object value) {
		return compare(Operator.LE, value);
	}

	@Override
	public Predicate in(Value<?>... values) {
		return new InPredicate(self(), List.of(values));
	}

	@Override
	public Predicate contains(Value<String> value) {
		return funcPredicate("contains", value);
	}

	@Override
	public Predicate startsWith(Value<String> value) {
		return funcPredicate("startswith", value);
	}

	@Override
	public Predicate endsWith(Value<String> value) {
		return funcPredicate("endswith", value);
	}

	@Override
	public Predicate matchesPattern(Value<String> pattern) {
		return funcPredicate("matchespattern", pattern);
	}

	@Override
	public Predicate matchesPattern(Value<String> pattern, Value<String> options) {
		return funcPredicate("matchespattern", pattern, options);
	}

	@Override
	public <N extends Number> Value<N> plus(Value<?> value) {
		return arithmetic(CqnArithmeticExpression.Operator.ADD, value);
	}

	@Override
	public <N extends Number> Value<N> minus(Value<?> value) {
		return arithmetic(CqnArithmeticExpression.Operator.SUB, value);
	}

	@Override
	public <N extends Number> Value<N> times(Value<?> value) {
		return arithmetic(CqnArithmeticExpression.Operator.MUL, value);
	}

	@Override
	public <N extends Number> Value<N> dividedBy(Value<?> value) {
		return arithmetic(CqnArithmeticExpression.Operator.DIV, value);
	}

	@Override
	public Value<String> concat(Value<String> value) {
		return func("concat", value);
	}

	@Override
	public Value<Integer> indexOf(Value<String> value) {
		return func("indexof", value);
	}

	@Override
	public Value<String> toUpper() {
		return func("toupper");
	}

	@Override
	public Value<String> toLower() {
		return func("tolower");
	}

	@Override
	public Value<Integer> length() {
		return func("length");
	}

	@Override
	public Value<String> trim() {
		return func("trim");
	}

	@Override
	public Value<String> substring(Value<Integer> start) {
		return func("substring", start);
	}

	@Override
	public Value<String> substring(Value<Integer> start, Value<Integer> length) {
		return func("substring", start, length);
	}

	@Override
	public <N extends Number> Value<N> round() {
		return func("round");
	}

	@Override
	public <N extends Number> Value<N> floor() {
		return func("floor");
	}

	@Override
	public <N extends Number> Value<N> ceiling() {
		return func("ceiling");
	}

	@Override
	public Value<Integer> year() {
		return func("year");
	}

	@Override
	public Value<Integer> month() {
		return func("month");
	}

	@Override
	public Value<Integer> day() {
		return func("day");
	}

	@Override
	public Value<Integer> hour() {
		return func("hour");
	}

	@Override
	public Value<Integer> minute() {
		return func("minute");
	}

	@Override
	public Value<Integer> second() {
		return func("second");
	}

	@Override
	public <D> Value<D> date() {
		return func("date");
	}

	@Override
	public <D> Value<D> time() {
		return func("time");
	}

}
