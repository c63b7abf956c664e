// Stand-in for the service runtime, which cannot be had here: a search term, matched against the searchable string elements of a row.
package com.sap.cds.impl.builder.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.ql.cqn.CqnSearchPredicate;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.impl.AbstractPredicate;
import com.sap.cds.ql.impl.Json;

public class SearchPredicate extends AbstractPredicate implements CqnSearchPredicate {

	private final String searchTerm;

	public SearchPredicate(String searchTerm) {
		this.searchTerm = searchTerm;
	}

	@Override
	public String searchTerm() {
		return searchTerm;
	}

	@Override
	public void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public JsonNode toJsonNode() {
		return Json.F.arrayNode().add(Json.F.objectNode().put("val", searchTerm));
	}

}
