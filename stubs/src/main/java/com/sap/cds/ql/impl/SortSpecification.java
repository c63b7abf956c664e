// Stand-in for the service runtime, which cannot be had here: a value to order by with its direction.
package com.sap.cds.ql.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;

public final class SortSpecification implements CqnSortSpecification, Json.Node {

	private final CqnValue value;
	private final Order order;

	public SortSpecification(CqnValue value, Order order) {
		this.value = value;
		this.order = order == null ? Order.ASC : order;
	}

	@Override
	public CqnValue value() {
		return value;
	}

	@Override
	public Order order() {
		return order;
	}

	@Override
	public void accept(CqnVisitor visitor) {
		value.accept(visitor);
	}

	@Override
	public JsonNode toJsonNode() {
		JsonNode node = Json.of(value);
		ObjectNode o = node instanceof ObjectNode on ? on.deepCopy() : Json.F.objectNode().set("xpr", node);
		o.put("sort", order.isDescending() ? "desc" : "asc");
		switch (order) {
		case ASC_NULLS_FIRST, DESC_NULLS_FIRST -> o.put("nulls", "first");
		case ASC_NULLS_LAST, DESC_NULLS_LAST -> o.put("nulls", "last");
		default -> {
		}
		}
		return o;
	}

	@Override
	public String toJson() {
		return Json.text(toJsonNode());
	}

	@Override
	public String toString() {
		return toJson();
	}

}
