// Stand-in for the service runtime, which cannot be had here: any / all over the rows an association path leads to.
package com.sap.cds.ql.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnVisitor;

public final class MatchPredicate extends AbstractPredicate implements CqnMatchPredicate {

	private final CqnStructuredTypeRef ref;
	private final CqnPredicate predicate;
	private final Quantifier quantifier;

	public MatchPredicate(CqnStructuredTypeRef ref, CqnPredicate predicate, Quantifier quantifier) {
		this.ref = ref;
		this.predicate = predicate;
		this.quantifier = quantifier;
	}

	@Override
	public CqnStructuredTypeRef ref() {
		return ref;
	}

	@Override
	public Optional<CqnPredicate> predicate() {
		return Optional.ofNullable(predicate);
	}

	@Override
	public Quantifier quantifier() {
		return quantifier;
	}

	@Override
	public void accept(CqnVisitor visitor) {
		if (predicate != null) {
			predicate.accept(visitor);
		}
		visitor.visit(this);
	}

	/**
	 * any: exists path[predicate]; all: not exists path[not predicate].
	 */
	@Override
	public JsonNode toJsonNode() {
		ArrayNode xpr = Json.F.arrayNode();
		CqnPredicate filter = predicate;
		if (quantifier == Quantifier.ALL) {
			xpr.add("not");
			ArrayNode not = Json.F.arrayNode().add("not");
			if (predicate != null) {
				Json.addOperand(not, predicate);
				filter = null;
			}
			List<RefSegment> segments = new ArrayList<>(RefSegment.copy(ref.segments()));
			ObjectNode refNode = Json.F.objectNode();
			ArrayNode refArray = refNode.putArray("ref");
			for (int i = 0; i < segments.size(); i++) {
				if (i == segments.size() - 1 && not.size() > 1) {
					ObjectNode last = Json.F.objectNode().put("id", segments.get(i).id());
					last.set("where", not);
					refArray.add(last);
				} else {
					refArray.add(Json.of(segments.get(i)));
				}
			}
			return xpr.add("exists").add(refNode);
		}
		List<RefSegment> segments = new ArrayList<>(RefSegment.copy(ref.segments()));
		if (filter != null) {
			int last = segments.size() - 1;
			segments.set(last, segments.get(last).withFilter(filter));
		}
		return xpr.add("exists").add(new StructuredTypeRefImpl(segments).toJsonNode());
	}

}
