// Stand-in for the service runtime, which cannot be had here: the in-memory persistence; one table of rows per base entity, on which select, insert, upsert, update and delete statements run.
package com.sap.cds.services.impl.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.Result;
import com.sap.cds.ResultBuilder;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.impl.CdsEntityImpl;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

/**
 * Keeps one list of rows per table name, a projection sharing its base entity's table; load,
 * snapshot, restore and execute lock the instance. load fills tables from JSON files, coercing
 * values to element types and dropping association values; snapshot and restore copy rows. execute
 * picks by statement kind: a select uses the first parameter set, inserts link rows reached
 * through a parent's association, fill UUID keys, defaults and $now stamps and reject duplicate
 * keys, and an upsert updates the row with matching keys. Update and delete run per parameter set
 * on the filtered rows, deleting composition children first.
 */
public class InMemoryDatabase {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final CdsModel model;
	final Evaluator evaluator;
	final SelectExecutor selects;
	/** The rows per base entity (qualified name). */
	private Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();

	public InMemoryDatabase(CdsModel model) {
		this.model = model;
		this.evaluator = new Evaluator(this);
		this.selects = new SelectExecutor(this, evaluator);
	}

	CdsModel model() {
		return model;
	}

	/** The table an entity reads and writes: that of its base entity, if it is a projection. */
	String tableName(CdsEntity entity) {
		return entity instanceof CdsEntityImpl impl ? impl.getBaseEntityName() : entity.getQualifiedName();
	}

	List<Map<String, Object>> table(CdsEntity entity) {
		return tables.computeIfAbsent(tableName(entity), n -> new ArrayList<>());
	}

	/**
	 * Reads data/&lt;qualified entity name&gt;.json files: each a JSON array of rows, converted to
	 * the types of the entity's elements.
	 */
	public synchronized void load(Path dataFolder) {
		if (!Files.isDirectory(dataFolder)) {
			return;
		}
		try (Stream<Path> files = Files.list(dataFolder)) {
			for (Path file : files.filter(f -> f.getFileName().toString().endsWith(".json")).sorted().toList()) {
				String name = file.getFileName().toString();
				name = name.substring(0, name.length() - ".json".length());
				List<Map<String, Object>> rows;
				try (InputStream in = Files.newInputStream(file)) {
					rows = MAPPER.readValue(in, new TypeReference<List<Map<String, Object>>>() {
					});
				}
				Optional<CdsEntity> entity = model.findEntity(name);
				List<Map<String, Object>> table = entity.isPresent() ? table(entity.get())
						: tables.computeIfAbsent(name, n -> new ArrayList<>());
				for (Map<String, Object> row : rows) {
					table.add(entity.isPresent() ? stored(entity.get(), row) : row);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A row as kept in a table: the values of the entity's elements, in their Java types. */
	private static Map<String, Object> stored(CdsEntity entity, Map<String, Object> data) {
		Map<String, Object> row = new LinkedHashMap<>();
		data.forEach((k, v) -> {
			CdsElement element = entity.findElement(k).orElse(null);
			if (element == null || !element.getType().isAssociation()) {
				row.put(k, element == null ? Values.copy(v) : Values.coerce(v, element.getType()));
			}
		});
		return row;
	}

	public synchronized Object snapshot() {
		Map<String, List<Map<String, Object>>> copy = new LinkedHashMap<>();
		tables.forEach((name, rows) -> copy.put(name, copyRows(rows)));
		return copy;
	}

	@SuppressWarnings("unchecked")
	public synchronized void restore(Object snapshot) {
		Map<String, List<Map<String, Object>>> copy = new LinkedHashMap<>();
		((Map<String, List<Map<String, Object>>>) snapshot).forEach((name, rows) -> copy.put(name, copyRows(rows)));
		tables = copy;
	}

	private static List<Map<String, Object>> copyRows(List<Map<String, Object>> rows) {
		List<Map<String, Object>> copy = new ArrayList<>(rows.size());
		rows.forEach(r -> copy.add(Values.copyRow(r)));
		return copy;
	}

	/**
	 * Runs a statement. A statement with parameters runs once per parameter set (a select with the
	 * first one).
	 */
	public synchronized Result execute(CqnStatement statement, List<Map<String, Object>> parameterSets) {
		List<Map<String, Object>> sets = parameterSets == null || parameterSets.isEmpty() ? List.of(Map.of())
				: parameterSets;
		if (statement instanceof CqnSelect select) {
			SelectExecutor.Outcome outcome = selects.run(select, null, sets.get(0));
			ResultBuilder builder = ResultBuilder.selectedRows(outcome.rows());
			if (select.hasInlineCount()) {
				builder.inlineCount(outcome.count());
			}
			return builder.result();
		} else if (statement instanceof CqnInsert insert) {
			return ResultBuilder.insertedRows(insert(insert.ref(), insert.entries(), false)).result();
		} else if (statement instanceof CqnUpsert upsert) {
			insert(upsert.ref(), upsert.entries(), true);
			return ResultBuilder.updatedRows(upsert.entries().size(), copyRows(upsert.entries())).result();
		} else if (statement instanceof CqnUpdate update) {
			return update(update, sets);
		} else if (statement instanceof CqnDelete delete) {
			long count = 0;
			for (Map<String, Object> params : sets) {
				for (Map<String, Object> row : matching(delete.ref(), delete.where(), params)) {
					delete(entity(delete.ref()), row);
					count++;
				}
			}
			return ResultBuilder.deletedRows(count).result();
		}
		throw Evaluator.unsupported("statement " + statement.toJson());
	}

	/** The entity the path of a statement leads to. */
	private CdsEntity entity(CqnStructuredTypeRef ref) {
		CdsEntity entity = model.getEntity(ref.segments().get(0).id());
		for (Evaluator.Step step : Evaluator.steps(ref.segments().subList(1, ref.segments().size()))) {
			entity = Evaluator.target(entity.getElement(step.id()));
		}
		return entity;
	}

	private List<Map<String, Object>> matching(CqnStructuredTypeRef ref, Optional<CqnPredicate> where,
			Map<String, Object> params) {
		SelectExecutor.Source source = selects.source(ref.segments(), null, params);
		return evaluator.filter(new ArrayList<>(source.rows()), where, source.entity(), new Scope(null, Map.of(), null, params));
	}

	// ---- insert and upsert

	private List<Map<String, Object>> insert(CqnStructuredTypeRef ref, List<Map<String, Object>> entries,
			boolean upsert) {
		List<? extends Segment> segments = ref.segments();
		CdsEntity entity = entity(ref);
		// inserting through an association of a parent (e.g. Orders(1)/items) links the new rows to it
		CdsEntity parentEntity = null;
		Map<String, Object> parent = null;
		CdsElement association = null;
		if (segments.size() > 1) {
			SelectExecutor.Source source = selects.source(segments.subList(0, segments.size() - 1), null, Map.of());
			if (source.rows().isEmpty()) {
				Iterator<ResolvedSegment> parents = CqnAnalyzer.create(model).analyze(ref).reverse();
				parents.next();
				throw new ErrorStatusException(CdsErrorStatuses.ENTITY_INSTANCE_NOT_FOUND, source.entity().getQualifiedName(),
						parents.next().keyValues().entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(",")));
			}
			parentEntity = source.entity();
			parent = source.rows().get(0);
			association = parentEntity.getElement(segments.get(segments.size() - 1).id());
		}
		List<Map<String, Object>> result = new ArrayList<>();
		for (Map<String, Object> entry : entries) {
			Map<String, Object> data = Values.copyRow(entry);
			if (parent != null) {
				link(parentEntity, parent, association, data);
			}
			Map<String, Object> existing = upsert ? find(entity, data) : null;
			if (existing != null) {
				update(entity, existing, data);
				result.add(data);
			} else {
				result.add(insert(entity, data));
			}
		}
		return result;
	}

	/** The stored row with the keys of the data, or null (also if a key is missing). */
	private Map<String, Object> find(CdsEntity entity, Map<String, Object> data) {
		List<CdsElement> keys = entity.keyElements().filter(k -> !k.getType().isAssociation()).toList();
		for (CdsElement key : keys) {
			if (data.get(key.getName()) == null && key.defaultValue().isEmpty()) {
				return null;
			}
		}
		for (Map<String, Object> row : table(entity)) {
			boolean match = true;
			for (CdsElement key : keys) {
				Object value = data.containsKey(key.getName()) ? Values.coerce(data.get(key.getName()), key.getType())
						: Evaluator.value(key, data);
				match &= Values.equal(Evaluator.value(key, row), value);
			}
			if (match) {
				return row;
			}
		}
		return null;
	}

	/** Inserts a row (deep through compositions) and returns it as a result row. */
	private Map<String, Object> insert(CdsEntity entity, Map<String, Object> data) {
		Map<String, Object> row = new LinkedHashMap<>();
		entity.elements().filter(e -> !e.getType().isAssociation()).forEach(e -> {
			String name = e.getName();
			if (data.containsKey(name)) {
				row.put(name, Values.coerce(data.get(name), e.getType()));
			} else if (e.isKey() && isUuid(e)) {
				row.put(name, UUID.randomUUID().toString());
			} else if (e.defaultValue().isPresent()) {
				row.put(name, Values.coerce(e.defaultValue().get(), e.getType()));
			} else if (isNow(e, "cds.on.insert") || isNow(e, "cds.on.update")) {
				row.put(name, Instant.now());
			}
		});
		List<CdsElement> deep = new ArrayList<>();
		for (CdsElement a : entity.associations().toList()) {
			if (!data.containsKey(a.getName())) {
				continue;
			}
			if (Evaluator.foreignKeys(a).isEmpty()) {
				deep.add(a);
			} else {
				setForeignKeys(entity, row, a, data.get(a.getName()));
			}
		}
		if (find(entity, row) != null) {
			throw new ErrorStatusException(CdsErrorStatuses.UNIQUE_CONSTRAINT_VIOLATED);
		}
		table(entity).add(row);
		Map<String, Object> result = selects.project(List.of(), new Scope(entity, row, null, Map.of()));
		for (CdsElement a : deep) {
			if (a.getType().as(CdsAssociationType.class).isComposition()) {
				result.put(a.getName(), insertChildren(entity, row, a, data.get(a.getName())));
			}
		}
		return result;
	}

	/** Inserts the composition children given for a row (a list, or a map for a to-one). */
	@SuppressWarnings("unchecked")
	private Object insertChildren(CdsEntity entity, Map<String, Object> row, CdsElement composition, Object value) {
		CdsEntity target = Evaluator.target(composition);
		if (value instanceof Collection<?> children) {
			List<Map<String, Object>> inserted = new ArrayList<>();
			for (Object child : children) {
				Map<String, Object> childData = Values.copyRow((Map<String, Object>) child);
				link(entity, row, composition, childData);
				inserted.add(insert(target, childData));
			}
			return inserted;
		} else if (value instanceof Map<?, ?> child) {
			Map<String, Object> childData = Values.copyRow((Map<String, Object>) child);
			link(entity, row, composition, childData);
			return insert(target, childData);
		}
		return null;
	}

	/**
	 * Sets the foreign keys of a managed association from its data ({ID: 5}); the target of a
	 * composition is written too (inserted, or updated if it exists).
	 */
	@SuppressWarnings("unchecked")
	private void setForeignKeys(CdsEntity entity, Map<String, Object> row, CdsElement association, Object value) {
		Map<String, String> fks = Evaluator.foreignKeys(association);
		CdsEntity target = Evaluator.target(association);
		if (value instanceof Map<?, ?> map) {
			Map<String, Object> targetData = (Map<String, Object>) map;
			if (association.getType().as(CdsAssociationType.class).isComposition()
					&& targetData.keySet().stream().anyMatch(k -> !fks.containsKey(k))) {
				Map<String, Object> existing = find(target, targetData);
				if (existing != null) {
					update(target, existing, Values.copyRow(targetData));
				} else {
					targetData = insert(target, Values.copyRow(targetData));
				}
			}
			for (Map.Entry<String, String> fk : fks.entrySet()) {
				Object v = Evaluator.value(target, targetData, fk.getKey());
				CdsElement fkElement = entity.findElement(fk.getValue()).orElse(null);
				row.put(fk.getValue(), fkElement == null ? v : Values.coerce(v, fkElement.getType()));
			}
		} else if (value == null) {
			fks.values().forEach(fk -> row.put(fk, null));
		}
	}

	/**
	 * Links data of a target row to its parent through an association with an on-condition, e.g.
	 * items.parent = $self sets parent_ID of the item to the ID of the order.
	 */
	private void link(CdsEntity parentEntity, Map<String, Object> parent, CdsElement association,
			Map<String, Object> data) {
		Map<String, String> fks = Evaluator.foreignKeys(association);
		if (!fks.isEmpty()) {
			return; // a to-one target is linked by the parent's foreign keys
		}
		Optional<CqnPredicate> on = association.getType().as(CdsAssociationType.class).onCondition();
		if (on.isPresent()) {
			link(on.get(), association.getName(), parentEntity, parent, Evaluator.target(association), data);
		}
	}

	private void link(CqnPredicate on, String name, CdsEntity parentEntity, Map<String, Object> parent,
			CdsEntity target, Map<String, Object> data) {
		if (on instanceof CqnConnectivePredicate connective
				&& connective.operator() == CqnConnectivePredicate.Operator.AND) {
			connective.predicates().forEach(p -> link(p, name, parentEntity, parent, target, data));
		} else if (on instanceof CqnComparisonPredicate comparison
				&& comparison.operator() == CqnComparisonPredicate.Operator.EQ) {
			CqnValue left = comparison.left();
			CqnValue right = comparison.right();
			if (!(left.isRef() && right.isRef())) {
				return;
			}
			List<Evaluator.Step> l = Evaluator.steps(left.asRef().segments());
			List<Evaluator.Step> r = Evaluator.steps(right.asRef().segments());
			if (!l.get(0).id().equals(name)) {
				List<Evaluator.Step> swap = l;
				l = r;
				r = swap;
			}
			if (!l.get(0).id().equals(name) || l.size() < 2) {
				return;
			}
			String targetPath = String.join(".", l.subList(1, l.size()).stream().map(Evaluator.Step::id).toList());
			boolean self = r.size() == 1 && "$self".equals(r.get(0).id());
			CdsElement targetElement = target.findElement(l.get(1).id()).orElse(null);
			if (self && targetElement != null && targetElement.getType().isAssociation()) {
				data.remove(targetElement.getName());
				Evaluator.foreignKeys(targetElement)
						.forEach((tk, fk) -> data.put(fk, Evaluator.value(parentEntity, parent, tk)));
			} else if (!self) {
				int from = "$self".equals(r.get(0).id()) ? 1 : 0;
				String parentPath = String.join(".", r.subList(from, r.size()).stream().map(Evaluator.Step::id).toList());
				Object value = Evaluator.value(parentEntity, parent, parentPath);
				if (l.size() == 3 && targetElement != null && targetElement.getType().isAssociation()) {
					String fk = Evaluator.foreignKeys(targetElement).get(l.get(2).id());
					data.put(fk != null ? fk : targetPath.replace('.', '_'), value);
				} else {
					data.put(targetPath, value);
				}
			}
		}
	}

	private static boolean isUuid(CdsElement element) {
		return element.getType().isSimple() && ((CdsSimpleType) element.getType()).getType() == CdsBaseType.UUID;
	}

	private static boolean isNow(CdsElement element, String annotation) {
		Object value = element.getAnnotationValue(annotation).orElse(null);
		return value != null && value.toString().contains("$now");
	}

	// ---- update

	private Result update(CqnUpdate update, List<Map<String, Object>> sets) {
		CdsEntity entity = entity(update.ref());
		List<Map<String, Object>> entries = update.entries().isEmpty() ? List.of(update.data()) : update.entries();
		long count = 0;
		for (Map<String, Object> params : sets) {
			List<Map<String, Object>> rows = matching(update.ref(), update.where(), params);
			if (entries.size() == 1) {
				for (Map<String, Object> row : rows) {
					update(entity, row, Values.copyRow(entries.get(0)));
					count++;
				}
			} else {
				for (Map<String, Object> entry : entries) {
					Map<String, Object> data = Values.copyRow(entry);
					for (Map<String, Object> row : rows) {
						if (entity.keyElements().allMatch(k -> !data.containsKey(k.getName())
								|| Values.equal(Evaluator.value(k, row), data.get(k.getName())))) {
							update(entity, row, data);
							count++;
						}
					}
				}
			}
		}
		return ResultBuilder.updatedRows(count, copyRows(entries)).result();
	}

	/** Writes data into a stored row; composition data replaces the children. */
	@SuppressWarnings("unchecked")
	private void update(CdsEntity entity, Map<String, Object> row, Map<String, Object> data) {
		for (Map.Entry<String, Object> e : data.entrySet()) {
			CdsElement element = entity.findElement(e.getKey()).orElse(null);
			if (element == null || e.getKey().contains(".")) {
				continue;
			}
			Object value = e.getValue();
			if (element.getType().isAssociation()) {
				if (!Evaluator.foreignKeys(element).isEmpty()) {
					setForeignKeys(entity, row, element, value);
				} else if (element.getType().as(CdsAssociationType.class).isComposition()) {
					for (Map<String, Object> child : evaluator.navigate(entity, row, element, null)) {
						delete(Evaluator.target(element), child);
					}
					insertChildren(entity, row, element, value);
				}
			} else if (element.getType().isStructured() && value instanceof Map<?, ?> map
					&& row.get(e.getKey()) instanceof Map<?, ?> old) {
				Map<String, Object> merged = new LinkedHashMap<>((Map<String, Object>) old);
				merged.putAll((Map<String, Object>) Values.coerce(map, element.getType()));
				row.put(e.getKey(), merged);
			} else {
				row.put(e.getKey(), Values.coerce(value, element.getType()));
			}
		}
		entity.elements().filter(e -> !data.containsKey(e.getName()) && isNow(e, "cds.on.update"))
				.forEach(e -> row.put(e.getName(), Instant.now()));
	}

	// ---- delete

	/** Deletes a stored row and, first, its composition children. */
	private void delete(CdsEntity entity, Map<String, Object> row) {
		for (CdsElement a : entity.associations().toList()) {
			if (a.getType().as(CdsAssociationType.class).isComposition()) {
				for (Map<String, Object> child : evaluator.navigate(entity, row, a, null)) {
					delete(Evaluator.target(a), child);
				}
			}
		}
		table(entity).removeIf(r -> r == row);
	}

}
