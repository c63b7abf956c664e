// Stand-in for the service runtime, which cannot be had here: exists over a sub-select correlated through $outer.
package com.sap.cds.ql.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.ql.cqn.CqnExistsSubquery;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnVisitor;

public final class ExistsSubquery extends AbstractPredicate implements CqnExistsSubquery {

	private final CqnSelect subquery;

	public ExistsSubquery(CqnSelect subquery) {
		this.subquery = subquery;
	}

	@Override
	public CqnSelect subquery() {
		return subquery;
	}

	@Override
	public void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public JsonNode toJsonNode() {
		return Json.F.arrayNode().add("exists").add(Json.of(subquery));
	}

}
