// Stand-in for the service runtime, which cannot be had here: an expand of an association path with its own columns, order, limit and count.
package com.sap.cds.ql.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnVisitor;

/**
 * Describes an expand whose setters change this instance and return it; copy copies items through
 * SelectBuilder.copyItems and shares the immutable orderBy list. top starts at -1 and skip at 0.
 * JSON begins from a deep copy of the ref's JSON, then adds expand, orderBy, limit, count and as.
 */
public final class ExpandBuilder<T extends StructuredType<?>> implements Expand<T>, Json.Node {

	private final CqnStructuredTypeRef ref;
	private final List<CqnSelectListItem> items;
	private List<CqnSortSpecification> orderBy = List.of();
	private long top = -1;
	private long skip;
	private boolean inlineCount;
	private String alias;

	public ExpandBuilder(CqnStructuredTypeRef ref, List<? extends CqnSelectListItem> items) {
		this.ref = ref;
		this.items = new ArrayList<>(items);
	}

	/**
	 * A deep copy (nested expands are copied too).
	 */
	public ExpandBuilder<T> copy() {
		ExpandBuilder<T> copy = new ExpandBuilder<>(ref, SelectBuilder.copyItems(items));
		copy.orderBy = orderBy;
		copy.top = top;
		copy.skip = skip;
		copy.inlineCount = inlineCount;
		copy.alias = alias;
		return copy;
	}

	@Override
	public CqnStructuredTypeRef ref() {
		return ref;
	}

	@Override
	public List<CqnSelectListItem> items() {
		return items;
	}

	@Override
	public List<CqnSortSpecification> orderBy() {
		return orderBy;
	}

	@Override
	public long top() {
		return top;
	}

	@Override
	public long skip() {
		return skip;
	}

	@Override
	public boolean hasInlineCount() {
		return inlineCount;
	}

	@Override
	public Optional<String> alias() {
		return Optional.ofNullable(alias);
	}

	@Override
	public Expand<T> orderBy(List<CqnSortSpecification> sortSpecifications) {
		this.orderBy = List.copyOf(sortSpecifications);
		return this;
	}

	@Override
	public Expand<T> limit(long top) {
		return limit(top, 0);
	}

	@Override
	public Expand<T> limit(long top, long skip) {
		this.top = top;
		this.skip = skip;
		return this;
	}

	@Override
	public Expand<T> inlineCount() {
		this.inlineCount = true;
		return this;
	}

	@Override
	public Expand<T> as(String alias) {
		this.alias = alias;
		return this;
	}

	@Override
	public void accept(CqnVisitor visitor) {
		ref.accept(visitor);
		items.forEach(i -> i.accept(visitor));
	}

	@Override
	public JsonNode toJsonNode() {
		ObjectNode o = (ObjectNode) Json.of(ref).deepCopy();
		ArrayNode expand = o.putArray("expand");
		items.forEach(i -> expand.add(Json.of(i)));
		if (!orderBy.isEmpty()) {
			o.set("orderBy", Json.array(orderBy));
		}
		SelectBuilder.limitJson(o, top, skip);
		if (inlineCount) {
			o.put("count", true);
		}
		if (alias != null) {
			o.put("as", alias);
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
