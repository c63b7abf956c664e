// Stand-in for the service runtime, which cannot be had here: a reference to an entity or along associations (the target of a statement, an expand, a match).
package com.sap.cds.ql.impl;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnVisitor;

public final class StructuredTypeRefImpl implements CqnStructuredTypeRef, Json.Node {

	private final List<RefSegment> segments;

	public StructuredTypeRefImpl(List<RefSegment> segments) {
		this.segments = List.copyOf(segments);
	}

	@Override
	public List<RefSegment> segments() {
		return segments;
	}

	@Override
	public void accept(CqnVisitor visitor) {
		segments.forEach(s -> s.filter().ifPresent(f -> f.accept(visitor)));
		visitor.visit(this);
	}

	@Override
	public JsonNode toJsonNode() {
		ObjectNode o = Json.F.objectNode();
		ArrayNode ref = o.putArray("ref");
		RefSegment.addTo(ref, segments);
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
