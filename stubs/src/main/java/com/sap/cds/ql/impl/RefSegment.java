// Stand-in for the service runtime, which cannot be had here: a segment of a reference: an id and an optional filter.
package com.sap.cds.ql.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;

public final class RefSegment implements CqnReference.Segment, Json.Node {

	private final String id;
	private final CqnPredicate filter;

	public RefSegment(String id, CqnPredicate filter) {
		this.id = Objects.requireNonNull(id);
		this.filter = filter;
	}

	public static List<RefSegment> copy(List<? extends CqnReference.Segment> segments) {
		List<RefSegment> copy = new ArrayList<>(segments.size());
		for (CqnReference.Segment s : segments) {
			copy.add(s instanceof RefSegment r ? r : new RefSegment(s.id(), s.filter().orElse(null)));
		}
		return copy;
	}

	@Override
	public String id() {
		return id;
	}

	@Override
	public Optional<CqnPredicate> filter() {
		return Optional.ofNullable(filter);
	}

	public RefSegment withFilter(CqnPredicate filter) {
		return new RefSegment(id, filter);
	}

	@Override
	public JsonNode toJsonNode() {
		if (filter == null) {
			return Json.F.textNode(id);
		}
		ObjectNode o = Json.F.objectNode();
		o.put("id", id);
		o.set("where", Json.xpr(filter));
		return o;
	}

	@Override
	public String toJson() {
		return Json.text(toJsonNode());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RefSegment r && toJson().equals(r.toJson());
	}

	@Override
	public int hashCode() {
		return toJson().hashCode();
	}

	@Override
	public String toString() {
		return toJson();
	}

	static void addTo(ArrayNode ref, List<? extends CqnReference.Segment> segments) {
		segments.forEach(s -> ref.add(Json.of(s)));
	}

}
