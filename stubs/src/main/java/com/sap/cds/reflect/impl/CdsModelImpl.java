// Stand-in for the service runtime, which cannot be had here: the model read from CSN definitions; definitions, elements and types are built on first use.
package com.sap.cds.reflect.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsDefinitionNotFoundException;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

/**
 * Keeps the raw CSN definitions by name and builds each one on its first lookup in definition(),
 * caching the result, so services, entities, aspects, operations and types are only created when
 * asked for; other kinds and unknown names give null. Element, parameter and item types are
 * wrapped in lazy suppliers and worked out by resolveType, which handles arrays, type refs,
 * associations, built-in names with or without the "cds." prefix, named types and inline
 * structures. Managed to-one associations get extra foreign key elements such as author_ID, tagged
 * with odata.foreignKey4, unless that name is already declared. resolveAll walks everything once,
 * tracking visited objects by identity so cycles end.
 */
class CdsModelImpl implements CdsModel {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final Map<String, JsonNode> raw = new LinkedHashMap<>();
	private final Map<String, CdsDefinition> built = new HashMap<>();

	CdsModelImpl(JsonNode definitions) {
		if (definitions != null) {
			definitions.fields().forEachRemaining(d -> raw.put(d.getKey(), d.getValue()));
		}
	}

	/** Builds every definition, element and type once, so that faults in the CSN show at once. */
	void resolveAll() {
		Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		raw.keySet().forEach(name -> resolve(definition(name), seen));
	}

	private void resolve(Object item, Set<Object> seen) {
		if (item == null || !seen.add(item)) {
			return;
		}
		if (item instanceof CdsStructuredType struct) {
			struct.elements().forEach(e -> resolve(e.getType(), seen));
		}
		if (item instanceof CdsEntity entity) {
			entity.actions().forEach(a -> resolve(a, seen));
			entity.functions().forEach(f -> resolve(f, seen));
		}
		if (item instanceof CdsOperationImpl op) {
			op.parameters().forEach(p -> resolve(p.getType(), seen));
			op.returns().ifPresent(r -> resolve(r.getType(), seen));
		}
		if (item instanceof CdsArrayedTypeImpl arrayed) {
			resolve(arrayed.getItemsType(), seen);
		}
		if (item instanceof CdsAssociationTypeImpl assoc) {
			assoc.getTarget();
		}
	}

	synchronized CdsDefinition definition(String name) {
		CdsDefinition definition = built.get(name);
		JsonNode node = raw.get(name);
		if (definition != null || node == null) {
			return definition;
		}
		Annotations annotations = new Annotations(node);
		switch (node.path("kind").asText("type")) {
		case "service":
			definition = new CdsServiceImpl(this, name, annotations);
			break;
		case "entity":
			definition = new CdsEntityImpl(this, name, annotations, node);
			break;
		case "action":
		case "function":
			definition = readOperation(name, node);
			break;
		case "aspect":
			definition = new CdsStructuredTypeImpl(this, name, CdsKind.ASPECT, annotations, node.get("elements"));
			break;
		case "type":
			definition = resolveType(node, name, null, name);
			break;
		default: // contexts, events, annotations: not needed here
			return null;
		}
		built.put(name, definition);
		return definition;
	}

	<T> Stream<T> definitions(Class<T> type) {
		return List.copyOf(raw.keySet()).stream().map(this::definition).filter(type::isInstance).map(type::cast);
	}

	@Override
	public Stream<CdsService> services() {
		return definitions(CdsService.class);
	}

	@Override
	public CdsService getService(String qualifiedName) {
		if (definition(qualifiedName) instanceof CdsService service) {
			return service;
		}
		throw new CdsDefinitionNotFoundException(CdsKind.SERVICE, qualifiedName);
	}

	@Override
	public Stream<CdsEntity> entities() {
		return definitions(CdsEntity.class);
	}

	@Override
	public Optional<CdsEntity> findEntity(String qualifiedName) {
		return definition(qualifiedName) instanceof CdsEntity entity ? Optional.of(entity) : Optional.empty();
	}

	@Override
	public CdsEntity getEntity(String qualifiedName) {
		return findEntity(qualifiedName)
				.orElseThrow(() -> new CdsDefinitionNotFoundException(CdsKind.ENTITY, qualifiedName));
	}

	@Override
	public CdsStructuredType getStructuredType(String qualifiedName) {
		if (definition(qualifiedName) instanceof CdsStructuredType type) {
			return type;
		}
		throw new CdsDefinitionNotFoundException(CdsKind.TYPE, qualifiedName);
	}

	/** Reads the elements of a structured type; managed to-one associations get their foreign key elements. */
	List<CdsElement> readElements(CdsStructuredType owner, JsonNode elements) {
		List<CdsElement> result = new ArrayList<>();
		if (elements == null) {
			return result;
		}
		elements.fields().forEachRemaining(field -> {
			String name = field.getKey();
			JsonNode spec = field.getValue();
			boolean key = spec.path("key").asBoolean(false);
			Object defaultValue = spec.path("default").has("val")
					? MAPPER.convertValue(spec.path("default").get("val"), Object.class)
					: null;
			result.add(new CdsElementImpl(name, owner, key, new Annotations(spec),
					typeOf(spec, owner.getQualifiedName() + "." + name, name), defaultValue));
			if (isAssociation(spec)) {
				String target = spec.path("target").asText();
				managedKeys(name, spec).forEach((targetKey, fkName) -> {
					if (!elements.has(fkName)) {
						Annotations annotations = new Annotations(null);
						annotations.put("odata.foreignKey4", name);
						result.add(new CdsElementImpl(fkName, owner, key, annotations,
								lazy(() -> getEntity(target).getElement(targetKey).getType()), null));
					}
				});
			}
		});
		return result;
	}

	CdsDefinition readOperation(String qualifiedName, JsonNode node) {
		List<CdsParameter> parameters = new ArrayList<>();
		node.path("params").fields().forEachRemaining(p -> parameters.add(readParameter(qualifiedName, p)));
		JsonNode returns = node.get("returns");
		CdsParameter returnParameter = returns == null ? null
				: new CdsParameterImpl("returns", new Annotations(returns),
						typeOf(returns, qualifiedName + ".returns", "returns"));
		Annotations annotations = new Annotations(node);
		if ("function".equals(node.path("kind").asText())) {
			return new CdsFunctionImpl(qualifiedName, annotations, parameters, returnParameter);
		}
		return new CdsActionImpl(qualifiedName, annotations, parameters, returnParameter);
	}

	CdsParameter readParameter(String qualifiedName, Map.Entry<String, JsonNode> p) {
		return new CdsParameterImpl(p.getKey(), new Annotations(p.getValue()),
				typeOf(p.getValue(), qualifiedName + "." + p.getKey(), p.getKey()));
	}

	private Supplier<CdsType> typeOf(JsonNode spec, String path, String name) {
		return lazy(() -> resolveType(spec, path, name, null));
	}

	/**
	 * @param spec           the CSN node of an element, parameter, items or type definition
	 * @param path           the qualified name given to an anonymous type
	 * @param elementName    the element's name (prefix of its foreign keys), null for definitions
	 * @param definitionName the name when a type definition is read, else null
	 */
	private CdsType resolveType(JsonNode spec, String path, String elementName, String definitionName) {
		Annotations annotations = new Annotations(definitionName != null ? spec : null);
		String ownName = definitionName != null ? definitionName : path;
		if (spec.has("items")) {
			return new CdsArrayedTypeImpl(ownName, annotations, typeOf(spec.get("items"), path, elementName));
		}
		JsonNode typeNode = spec.get("type");
		if (typeNode != null && typeNode.has("ref")) { // type of another element: {"ref": ["shop.Books", "ID"]}
			JsonNode ref = typeNode.get("ref");
			CdsType type = (CdsType) definition(ref.get(0).asText());
			for (int i = 1; i < ref.size(); i++) {
				type = ((CdsStructuredType) type).getElement(ref.get(i).asText()).getType();
			}
			return type;
		}
		String type = typeNode == null ? null : typeNode.asText();
		if (isAssociation(spec)) {
			JsonNode on = spec.get("on");
			return new CdsAssociationTypeImpl(this, definitionName != null ? definitionName : type, annotations,
					spec.path("target").asText(), type.endsWith("Composition"), isToMany(spec),
					elementName == null ? Map.of() : managedKeys(elementName, spec), on);
		}
		CdsBaseType base = type == null ? null
				: Optional.ofNullable(CdsBaseType.cdsType(type)).orElse(CdsBaseType.cdsType("cds." + type));
		if (base != null) {
			return new CdsSimpleTypeImpl(definitionName != null ? definitionName : base.cdsName(), annotations, base,
					integer(spec, "length"), integer(spec, "precision"), integer(spec, "scale"));
		}
		if (type != null && definitionName == null && definition(type) instanceof CdsType named) {
			return named;
		}
		if (spec.has("elements")) {
			return new CdsStructuredTypeImpl(this, ownName, CdsKind.TYPE, annotations, spec.get("elements"));
		}
		if (type != null && raw.containsKey(type)) { // a type definition derived from another one
			return resolveType(raw.get(type), path, elementName, definitionName);
		}
		throw new IllegalArgumentException("Unknown type '" + type + "' of '" + path + "'");
	}

	private static Integer integer(JsonNode spec, String field) {
		return spec.has(field) ? spec.get(field).asInt() : null;
	}

	private static boolean isAssociation(JsonNode spec) {
		String type = spec.path("type").asText("");
		return type.equals("cds.Association") || type.equals("cds.Composition") || type.equals("Association")
				|| type.equals("Composition");
	}

	private static boolean isToMany(JsonNode spec) {
		JsonNode max = spec.path("cardinality").get("max");
		return max != null && (max.asText().equals("*") || max.asInt(1) > 1);
	}

	/**
	 * @return target key (dotted if it is itself reached through an association) -> foreign key
	 *         element name, for a managed to-one association; empty otherwise
	 */
	private Map<String, String> managedKeys(String elementName, JsonNode spec) {
		Map<String, String> keys = new LinkedHashMap<>();
		if (spec.has("on") || isToMany(spec)) {
			return keys;
		}
		if (spec.has("keys")) {
			for (JsonNode key : spec.get("keys")) {
				List<String> ref = new ArrayList<>();
				key.path("ref").forEach(r -> ref.add(r.asText()));
				String alias = key.has("as") ? key.get("as").asText() : String.join("_", ref);
				keys.put(String.join(".", ref), elementName + "_" + alias);
			}
		} else { // no keys listed: the target's keys
			JsonNode target = raw.get(spec.path("target").asText());
			if (target != null) {
				target.path("elements").fields().forEachRemaining(e -> {
					if (e.getValue().path("key").asBoolean(false)) {
						if (isAssociation(e.getValue())) {
							managedKeys(e.getKey(), e.getValue()).forEach(
									(k, fk) -> keys.put(e.getKey() + "." + k, elementName + "_" + fk));
						} else {
							keys.put(e.getKey(), elementName + "_" + e.getKey());
						}
					}
				});
			}
		}
		return keys;
	}

	static <T> Supplier<T> lazy(Supplier<T> supplier) {
		return new Supplier<T>() {
			private T value;

			@Override
			public synchronized T get() {
				if (value == null) {
					value = supplier.get();
				}
				return value;
			}
		};
	}

}
