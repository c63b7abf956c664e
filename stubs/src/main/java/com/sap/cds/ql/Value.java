// Stand-in for the service runtime, which cannot be had here: a value of a query (reference, literal, function ...), with the comparisons, functions and arithmetic built on it.
package com.sap.cds.ql;

import java.util.Optional;

import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnValue;

public interface Value<T> extends CqnValue, CqnSelectListItem {

	/**
	 * This value with an alias, for the select list.
	 */
	Value<T> as(String alias);

	Optional<String> alias();

	@Override
	default boolean isValue() {
		return true;
	}

	@Override
	CqnSelectListValue asValue();

	Predicate eq(Object value);

	Predicate ne(Object value);

	/**
	 * Unlike the runtime's Value, which also offers isNull() and isNotNull() without arguments,
	 * this stub tests for null only through is(null) or isNot(null), and these take any Object.
	 */
	Predicate is(Object value);

	Predicate isNot(Object value);

	Predicate gt(Object value);

	Predicate ge(Object value);

	Predicate lt(Object value);

	Predicate le(Object value);

	Predicate in(Value<?>... values);

	Predicate contains(Value<String> value);

	Predicate startsWith(Value<String> value);

	Predicate endsWith(Value<String> value);

	Predicate matchesPattern(Value<String> pattern);

	Predicate matchesPattern(Value<String> pattern, Value<String> options);

	<N extends Number> Value<N> plus(Value<?> value);

	<N extends Number> Value<N> minus(Value<?> value);

	<N extends Number> Value<N> times(Value<?> value);

	<N extends Number> Value<N> dividedBy(Value<?> value);

	Value<String> concat(Value<String> value);

	Value<Integer> indexOf(Value<String> value);

	Value<String> toUpper();

	Value<String> toLower();

	Value<Integer> length();

	Value<String> trim();

	Value<String> substring(Value<Integer> start);

	Value<String> substring(Value<Integer> start, Value<Integer> length);

	<N extends Number> Value<N> round();

	<N extends Number> Value<N> floor();

	<N extends Number> Value<N> ceiling();

	Value<Integer> year();

	Value<Integer> month();

	Value<Integer> day();

	Value<Integer> hour();

	Value<Integer> minute();

	Value<Integer> second();

	<D> Value<D> date();

	<D> Value<D> time();

}
