// Stand-in for the service runtime, which cannot be had here: reads CQN / CSN expressions (xpr token arrays such as on-conditions) into predicates.
package com.sap.cds.ql.impl;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.impl.builder.model.CqnNull;
import com.sap.cds.impl.builder.model.Negation;
import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnMatchPredicate.Quantifier;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnValue;

/**
 * Parses expression tokens by recursive descent: or binds loosest, then and, not and single
 * comparisons, with + and - above * and /. The constructor flattens an xpr array into tokens (a
 * lone node becomes one token), pos walks them, and predicate and value reject leftover tokens.
 * primary reads a nested xpr as a predicate when it holds a token other than + - * /, a boolean
 * val standing alone as an empty and (true) or empty or (false), exists as a match whose last ref
 * segment's filter is lifted out, and a bare func as a function predicate.
 */
public final class CqnJson {

	private final List<JsonNode> tokens = new ArrayList<>();
	private int pos;

	private CqnJson(JsonNode xpr) {
		if (xpr.isArray()) {
			xpr.forEach(tokens::add);
		} else {
			tokens.add(xpr);
		}
	}

	/**
	 * Parses an xpr token array, e.g. {@code [{"ref":["books","author"]},"=",{"ref":["$self"]}]}.
	 */
	public static CqnPredicate predicate(JsonNode xpr) {
		CqnJson parser = new CqnJson(xpr);
		CqnPredicate predicate = parser.or();
		if (parser.pos < parser.tokens.size()) {
			throw new IllegalArgumentException("Unexpected token " + parser.tokens.get(parser.pos) + " in " + xpr);
		}
		return predicate;
	}

	/**
	 * Parses a single value, e.g. {@code {"ref":["price"]}} or {@code {"val":5}}.
	 */
	public static CqnValue value(JsonNode node) {
		if (node.has("ref")) {
			List<RefSegment> segments = segments(node.get("ref"));
			if (node.path("param").asBoolean(false)) {
				return new ParameterValue<>(segments.get(0).id(), alias(node));
			}
			return new ElementRefImpl<>(segments, alias(node));
		}
		if (node.has("val")) {
			Object v = literal(node.get("val"));
			return v == null ? CqnNull.getInstance() : new LiteralImpl<>(v, alias(node));
		}
		if (node.has("func")) {
			List<CqnValue> args = new ArrayList<>();
			node.path("args").forEach(a -> {
				if (!(a.isTextual() && "*".equals(a.asText()))) {
					args.add(value(a));
				}
			});
			return new FuncValue<>(node.get("func").asText(), args, alias(node));
		}
		if (node.has("xpr")) {
			CqnJson parser = new CqnJson(node.get("xpr"));
			CqnValue value = parser.arithmetic();
			if (parser.pos != parser.tokens.size()) {
				throw new IllegalArgumentException("Not a value: " + node);
			}
			return value;
		}
		throw new IllegalArgumentException("Not a value: " + node);
	}

	private static String alias(JsonNode node) {
		return node.has("as") ? node.get("as").asText() : null;
	}

	private static List<RefSegment> segments(JsonNode ref) {
		List<RefSegment> segments = new ArrayList<>();
		for (JsonNode s : ref) {
			if (s.isTextual()) {
				segments.add(new RefSegment(s.asText(), null));
			} else {
				segments.add(new RefSegment(s.get("id").asText(), s.has("where") ? predicate(s.get("where")) : null));
			}
		}
		return segments;
	}

	private static Object literal(JsonNode v) {
		if (v == null || v.isNull()) {
			return null;
		}
		if (v.isBoolean()) {
			return v.asBoolean();
		}
		if (v.isInt()) {
			return v.asInt();
		}
		if (v.isLong()) {
			return v.asLong();
		}
		if (v.isNumber()) {
			return v.decimalValue();
		}
		return v.asText();
	}

	private JsonNode peek() {
		return pos < tokens.size() ? tokens.get(pos) : null;
	}

	private boolean isKeyword(String keyword) {
		JsonNode t = peek();
		return t != null && t.isTextual() && t.asText().equalsIgnoreCase(keyword);
	}

	private JsonNode next() {
		if (pos >= tokens.size()) {
			throw new IllegalArgumentException("Unexpected end of expression " + tokens);
		}
		return tokens.get(pos++);
	}

	private CqnPredicate or() {
		List<CqnPredicate> predicates = new ArrayList<>();
		predicates.add(and());
		while (isKeyword("or")) {
			pos++;
			predicates.add(and());
		}
		return predicates.size() == 1 ? predicates.get(0)
				: Connective.of(CqnConnectivePredicate.Operator.OR, predicates);
	}

	private CqnPredicate and() {
		List<CqnPredicate> predicates = new ArrayList<>();
		predicates.add(not());
		while (isKeyword("and")) {
			pos++;
			predicates.add(not());
		}
		return predicates.size() == 1 ? predicates.get(0)
				: Connective.of(CqnConnectivePredicate.Operator.AND, predicates);
	}

	private CqnPredicate not() {
		if (isKeyword("not")) {
			pos++;
			return Negation.not(not());
		}
		return primary();
	}

	private CqnPredicate primary() {
		if (isKeyword("exists")) {
			pos++;
			JsonNode target = next();
			List<RefSegment> segments = segments(target.get("ref"));
			int last = segments.size() - 1;
			CqnPredicate filter = segments.get(last).filter().orElse(null);
			segments.set(last, segments.get(last).withFilter(null));
			return new MatchPredicate(new StructuredTypeRefImpl(segments), filter, Quantifier.ANY);
		}
		JsonNode t = peek();
		if (t != null && t.isObject() && t.has("xpr") && isPredicate(t.get("xpr"))) {
			pos++;
			CqnPredicate inner = predicate(t.get("xpr"));
			return inner;
		}
		if (t != null && t.isObject() && t.has("val") && t.get("val").isBoolean() && isEndOfOperand(pos + 1)) {
			pos++;
			return t.get("val").asBoolean() ? Connective.of(CqnConnectivePredicate.Operator.AND, List.of())
					: Connective.of(CqnConnectivePredicate.Operator.OR, List.of());
		}
		CqnValue left = arithmetic();
		if (isKeyword("is")) {
			pos++;
			boolean negated = false;
			if (isKeyword("not")) {
				pos++;
				negated = true;
			}
			CqnValue right = arithmetic();
			return new ComparisonPredicate(left, negated ? Operator.IS_NOT : Operator.IS, right);
		}
		if (isKeyword("in")) {
			pos++;
			JsonNode list = next();
			List<CqnValue> values = new ArrayList<>();
			list.path("list").forEach(v -> values.add(value(v)));
			return new InPredicate(left, values);
		}
		if (peek() == null || !peek().isTextual()) {
			if (left instanceof FuncValue<?> f) {
				return new FuncPredicate(f.func(), f.args());
			}
			throw new IllegalArgumentException("Not a predicate: " + tokens);
		}
		Operator op = Operator.fromSymbol(next().asText());
		CqnValue right = arithmetic();
		return new ComparisonPredicate(left, op, right);
	}

	private boolean isEndOfOperand(int index) {
		if (index >= tokens.size()) {
			return true;
		}
		JsonNode t = tokens.get(index);
		return t.isTextual() && (t.asText().equalsIgnoreCase("and") || t.asText().equalsIgnoreCase("or"));
	}

	private static boolean isPredicate(JsonNode xpr) {
		for (JsonNode t : xpr) {
			if (t.isTextual()) {
				String s = t.asText().toLowerCase();
				if (!(s.equals("+") || s.equals("-") || s.equals("*") || s.equals("/"))) {
					return true;
				}
			}
		}
		return false;
	}

	private CqnValue arithmetic() {
		CqnValue left = term();
		while (isKeyword("+") || isKeyword("-")) {
			CqnArithmeticExpression.Operator op = next().asText().equals("+") ? CqnArithmeticExpression.Operator.ADD
					: CqnArithmeticExpression.Operator.SUB;
			left = new ArithmeticValue<>(op, left, term(), null);
		}
		return left;
	}

	private CqnValue term() {
		CqnValue left = value(next());
		while (isKeyword("*") || isKeyword("/")) {
			CqnArithmeticExpression.Operator op = next().asText().equals("*") ? CqnArithmeticExpression.Operator.MUL
					: CqnArithmeticExpression.Operator.DIV;
			left = new ArithmeticValue<>(op, left, value(next()), null);
		}
		return left;
	}

}
