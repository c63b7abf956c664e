// Stand-in for the service runtime, which cannot be had here: an entity with its bound actions and functions, its parameters, and the table it is stored in.
package com.sap.cds.reflect.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.impl.CqnJson;
import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsOperationNotFoundException;
import com.sap.cds.reflect.CdsParameter;

public class CdsEntityImpl extends CdsStructuredTypeImpl implements CdsEntity {

	private final String source;
	private final CqnPredicate where;
	private final List<CdsDefinition> operations = new ArrayList<>();
	private final List<CdsParameter> params = new ArrayList<>();

	CdsEntityImpl(CdsModelImpl model, String qualifiedName, Annotations annotations, JsonNode node) {
		super(model, qualifiedName, CdsKind.ENTITY, annotations, node.get("elements"));
		this.source = sourceOf(node);
		JsonNode condition = node.path("query").path("SELECT").get("where");
		this.where = condition == null ? null : CqnJson.predicate(condition);
		node.path("params").fields().forEachRemaining(p -> params.add(model.readParameter(qualifiedName, p)));
		// bound operations are named in the entity's namespace, as in the EDM: "CatalogService.addStock"
		JsonNode actions = node.get("actions");
		if (actions != null) {
			actions.fields().forEachRemaining(
					a -> operations.add(model.readOperation(getQualifier() + "." + a.getKey(), a.getValue())));
		}
	}

	/** The entity a projection or simple view selects from, or null. */
	private static String sourceOf(JsonNode node) {
		JsonNode query = node.get("projection");
		if (query == null && node.has("query")) {
			query = node.get("query").get("SELECT");
		}
		JsonNode ref = query == null ? null : query.path("from").get("ref");
		return ref != null && ref.size() == 1 && ref.get(0).isTextual() ? ref.get(0).asText() : null;
	}

	/**
	 * @return the entity whose rows this entity shows: the end of its chain of projections, or its
	 *         own name when it is no projection
	 */
	public String getBaseEntityName() {
		if (source != null && model.findEntity(source).orElse(null) instanceof CdsEntityImpl base) {
			return base.getBaseEntityName();
		}
		return source != null ? source : getQualifiedName();
	}

	/** @return the condition of a view, e.g. {@code where price >= :minPrice} */
	public Optional<CqnPredicate> where() {
		return Optional.ofNullable(where);
	}

	@Override
	public Stream<CdsParameter> params() {
		return params.stream();
	}

	@Override
	public Stream<CdsAction> actions() {
		return operations.stream().filter(CdsAction.class::isInstance).map(CdsAction.class::cast);
	}

	@Override
	public Stream<CdsFunction> functions() {
		return operations.stream().filter(CdsFunction.class::isInstance).map(CdsFunction.class::cast);
	}

	@Override
	public CdsAction getAction(String name) {
		return actions().filter(a -> a.getName().equals(name)).findFirst()
				.orElseThrow(() -> new CdsOperationNotFoundException(CdsKind.ACTION, name, this));
	}

	@Override
	public CdsFunction getFunction(String name) {
		return functions().filter(f -> f.getName().equals(name)).findFirst()
				.orElseThrow(() -> new CdsOperationNotFoundException(CdsKind.FUNCTION, name, this));
	}

}
