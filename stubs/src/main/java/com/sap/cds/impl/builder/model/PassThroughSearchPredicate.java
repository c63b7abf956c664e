// Stand-in for the service runtime, which cannot be had here: the raw search string, passed through unparsed.
package com.sap.cds.impl.builder.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.ql.cqn.CqnSearchPredicate;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.impl.AbstractPredicate;
import com.sap.cds.ql.impl.Json;

public class PassThroughSearchPredicate extends AbstractPredicate implements CqnSearchPredicate {

	private final String searchString;

	public PassThroughSearchPredicate(String searchString) {
		this.searchString = searchString;
	}

	@Override
	public String searchTerm() {
		return searchString;
	}

	@Override
	public boolean isPassThrough() {
		return true;
	}

	@Override
	public void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public JsonNode toJsonNode() {
		return Json.F.arrayNode().add(Json.F.objectNode().put("val", searchString).put("passThrough", true));
	}

}
