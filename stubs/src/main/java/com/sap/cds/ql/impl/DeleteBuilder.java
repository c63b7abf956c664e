// Stand-in for the service runtime, which cannot be had here: a delete statement.
package com.sap.cds.ql.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

/**
 * Keeps a target ref and a mutable where; byParams ands each named element equal to its parameter
 * onto the current where, and JSON nests from and where under DELETE.
 */
public final class DeleteBuilder<T extends StructuredType<?>> implements Delete<T>, Json.Node {

	private final CqnStructuredTypeRef ref;
	private CqnPredicate where;

	public DeleteBuilder(CqnStructuredTypeRef ref) {
		this.ref = ref;
	}

	@Override
	public CqnStructuredTypeRef ref() {
		return ref;
	}

	@Override
	public Optional<CqnPredicate> where() {
		return Optional.ofNullable(where);
	}

	@Override
	public Delete<T> byParams(Collection<String> paramNames) {
		List<CqnPredicate> predicates = new ArrayList<>();
		predicates.add(where);
		for (String name : paramNames) {
			predicates.add(CQL.get(name).eq(new ParameterValue<>(name, null)));
		}
		this.where = Connective.of(CqnConnectivePredicate.Operator.AND, predicates);
		return this;
	}

	@Override
	public Delete<T> where(CqnPredicate predicate) {
		this.where = predicate;
		return this;
	}

	@Override
	public JsonNode toJsonNode() {
		ObjectNode statement = Json.F.objectNode();
		statement.set("from", Json.of(ref));
		if (where != null) {
			statement.set("where", Json.xpr(where));
		}
		ObjectNode o = Json.F.objectNode();
		o.set("DELETE", statement);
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
