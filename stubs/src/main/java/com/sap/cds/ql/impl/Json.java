// Stand-in for the service runtime, which cannot be had here: turns query nodes and data values into CQN JSON.
package com.sap.cds.ql.impl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;

public final class Json {

	public static final JsonNodeFactory F = JsonNodeFactory.instance;

	static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Implemented by the nodes of this package.
	 */
	public interface Node {
		JsonNode toJsonNode();
	}

	private Json() {
	}

	public static String text(JsonNode node) {
		return node.toString();
	}

	/**
	 * The JSON of any node: a node of this package directly, any other from its toJson().
	 */
	public static JsonNode of(Object token) {
		if (token == null) {
			return F.nullNode();
		}
		if (token instanceof Node node) {
			return node.toJsonNode();
		}
		String json;
		if (token instanceof CqnToken t) {
			json = t.toJson();
		} else if (token instanceof CqnReference.Segment s) {
			json = s.toJson();
		} else if (token instanceof CqnTransformation t) {
			json = t.toJson();
		} else {
			return value(token);
		}
		try {
			return MAPPER.readTree(json);
		} catch (JsonProcessingException e) {
			return F.textNode(json);
		}
	}

	/**
	 * The tokens of a predicate (an xpr array).
	 */
	public static ArrayNode xpr(CqnPredicate predicate) {
		JsonNode node = of(predicate);
		if (node instanceof ArrayNode array) {
			return array;
		}
		return F.arrayNode().add(node);
	}

	/**
	 * Adds the predicate to an xpr array: a comparison as its tokens, anything else in parentheses.
	 */
	static void addOperand(ArrayNode target, CqnPredicate predicate) {
		ArrayNode tokens = xpr(predicate);
		if (predicate instanceof CqnComparisonPredicate || tokens.size() == 1) {
			target.addAll(tokens);
		} else {
			target.add(F.objectNode().set("xpr", tokens));
		}
	}

	/**
	 * A data value as JSON (maps and lists deep; dates, times and others as their string form;
	 * binaries as base64).
	 */
	public static JsonNode value(Object v) {
		if (v == null) {
			return F.nullNode();
		}
		if (v instanceof JsonNode node) {
			return node;
		}
		if (v instanceof String s) {
			return F.textNode(s);
		}
		if (v instanceof Boolean b) {
			return F.booleanNode(b);
		}
		if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
			return F.numberNode(((Number) v).intValue());
		}
		if (v instanceof Long l) {
			return F.numberNode(l);
		}
		if (v instanceof BigDecimal d) {
			return F.numberNode(d);
		}
		if (v instanceof BigInteger i) {
			return F.numberNode(i);
		}
		if (v instanceof Double d) {
			return F.numberNode(d);
		}
		if (v instanceof Float f) {
			return F.numberNode(f);
		}
		if (v instanceof byte[] bytes) {
			return F.textNode(Base64.getEncoder().encodeToString(bytes));
		}
		if (v instanceof Map<?, ?> map) {
			ObjectNode o = F.objectNode();
			map.forEach((k, x) -> o.set(String.valueOf(k), value(x)));
			return o;
		}
		if (v instanceof Collection<?> c) {
			ArrayNode a = F.arrayNode();
			c.forEach(x -> a.add(value(x)));
			return a;
		}
		if (v instanceof CqnToken || v instanceof CqnTransformation) {
			return of(v);
		}
		return F.textNode(v.toString());
	}

	static ArrayNode array(List<?> tokens) {
		ArrayNode a = F.arrayNode();
		tokens.forEach(t -> a.add(of(t)));
		return a;
	}

}
