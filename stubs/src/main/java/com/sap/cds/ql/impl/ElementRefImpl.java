// Stand-in for the service runtime, which cannot be had here: a reference to an element.
package com.sap.cds.ql.impl;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.cqn.CqnVisitor;

/**
 * References an element by a copied segment list; visitors see segment filters first, and JSON is
 * a ref array.
 */
public final class ElementRefImpl<T> extends AbstractValue<T> implements ElementRef<T> {

	private final List<RefSegment> segments;

	public ElementRefImpl(List<RefSegment> segments, String alias) {
		super(alias);
		this.segments = List.copyOf(segments);
	}

	@Override
	public List<RefSegment> segments() {
		return segments;
	}

	@Override
	public ElementRef<T> as(String alias) {
		return new ElementRefImpl<>(segments, alias);
	}

	@Override
	public void accept(CqnVisitor visitor) {
		segments.forEach(s -> s.filter().ifPresent(f -> f.accept(visitor)));
		visitor.visit(this);
	}

	@Override
	protected JsonNode valueJson() {
		ObjectNode o = Json.F.objectNode();
		RefSegment.addTo(o.putArray("ref"), segments);
		return o;
	}

}
