// Stand-in for the service runtime, which cannot be had here: walks data maps along their type, into structures, associations and compositions, running generators and actions on each data set.
package com.sap.cds.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sap.cds.CdsDataProcessor;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

public class DataProcessor implements CdsDataProcessor {

	/** Selects the elements a generator fills. */
	@FunctionalInterface
	public interface Filter {
		boolean test(Path path, CdsElement element, CdsType type);
	}

	/** Gives the value of an element that has none; isNull tells an explicit null from a missing value. */
	@FunctionalInterface
	public interface Generator {
		Object generate(Path path, CdsElement element, boolean isNull);
	}

	/** Runs on each entry. */
	@FunctionalInterface
	public interface Validator {
		void validate(CdsStructuredType type, Map<String, Object> entry);
	}

	/** Runs on each data set: the root entries and every nested set of entries. */
	public interface Action {
		/**
		 * @param path from the root to the data that holds the current data (the root alone at the root)
		 * @param element the element holding the data, null at the root
		 */
		default void entries(Path path, CdsElement element, CdsStructuredType type, Iterable<Map<String, Object>> entries) {
		}
	}

	private record GeneratorEntry(Filter filter, Generator generator) {
	}

	private final List<GeneratorEntry> generators = new ArrayList<>();
	private final List<Action> actions = new ArrayList<>();
	private boolean depthFirst;

	private DataProcessor() {
	}

	public static DataProcessor create() {
		return new DataProcessor();
	}

	/** Nested data is processed before the data that holds it. */
	public DataProcessor withDepthFirst() {
		depthFirst = true;
		return this;
	}

	public DataProcessor addGenerator(Filter filter, Generator generator) {
		generators.add(new GeneratorEntry(filter, generator));
		return this;
	}

	public DataProcessor action(Validator validator) {
		return action(new Action() {
			@Override
			public void entries(Path path, CdsElement element, CdsStructuredType type, Iterable<Map<String, Object>> entries) {
				entries.forEach(e -> validator.validate(type, e));
			}
		});
	}

	public DataProcessor action(Action action) {
		actions.add(action);
		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void process(Map<String, ?> data, CdsStructuredType type) {
		process(List.of((Map<String, Object>) data), type);
	}

	@Override
	public void process(Iterable<? extends Map<String, Object>> data, CdsStructuredType type) {
		List<Map<String, Object>> entries = new ArrayList<>();
		data.forEach(entries::add);
		List<ResolvedSegment> root = List.of(new Segment(type.getQualifiedName(), type, null, Collections.emptyMap()));
		process(root, null, type, entries);
	}

	private void process(List<ResolvedSegment> path, CdsElement element, CdsStructuredType type, List<Map<String, Object>> entries) {
		if (!depthFirst) {
			handle(path, element, type, entries);
		}
		for (Map<String, Object> entry : entries) {
			type.elements().forEach(child -> {
				Object value = entry.get(child.getName());
				CdsStructuredType childType = structuredTypeOf(child.getType());
				if (value == null || childType == null) {
					return;
				}
				List<Map<String, Object>> childEntries = asEntries(value);
				if (!childEntries.isEmpty()) {
					List<ResolvedSegment> childPath = new ArrayList<>(path);
					childPath.set(childPath.size() - 1, withKeys(path.get(path.size() - 1), type, entry));
					childPath.add(new Segment(child.getName(), childType, child, Collections.emptyMap()));
					process(childPath, child, childType, childEntries);
				}
			});
		}
		if (depthFirst) {
			handle(path, element, type, entries);
		}
	}

	private void handle(List<ResolvedSegment> path, CdsElement element, CdsStructuredType type, List<Map<String, Object>> entries) {
		Path p = new PathImpl(path);
		if (!generators.isEmpty()) {
			for (Map<String, Object> entry : entries) {
				type.elements().forEach(e -> {
					for (GeneratorEntry g : generators) {
						if (entry.get(e.getName()) == null && g.filter().test(p, e, e.getType())) {
							boolean isNull = entry.containsKey(e.getName());
							Object value = g.generator().generate(p, e, isNull);
							if (value != null || isNull) {
								entry.put(e.getName(), value);
							}
						}
					}
				});
			}
		}
		// the path of an action ends at the data that holds the entries; the element is given on its own
		Path holder = element == null ? p : new PathImpl(path.subList(0, path.size() - 1));
		actions.forEach(a -> a.entries(holder, element, type, entries));
	}

	/** The structured type of an association's target, a structure or an array of structures; else null. */
	private static CdsStructuredType structuredTypeOf(CdsType type) {
		if (type.isAssociation()) {
			return ((CdsAssociationType) type).getTarget();
		}
		if (type.isStructured()) {
			return (CdsStructuredType) type;
		}
		if (type.isArrayed()) {
			return structuredTypeOf(((CdsArrayedType) type).getItemsType());
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> asEntries(Object value) {
		List<Map<String, Object>> entries = new ArrayList<>();
		if (value instanceof Map<?, ?> map) {
			entries.add((Map<String, Object>) map);
		} else if (value instanceof Iterable<?> items) {
			items.forEach(i -> {
				if (i instanceof Map<?, ?> map) {
					entries.add((Map<String, Object>) map);
				}
			});
		}
		return entries;
	}

	private static ResolvedSegment withKeys(ResolvedSegment segment, CdsStructuredType type, Map<String, Object> entry) {
		Map<String, Object> keys = new LinkedHashMap<>();
		type.keyElements().forEach(k -> keys.put(k.getName(), entry.get(k.getName())));
		return new Segment(segment.segment().id(), type, segment.element(), keys);
	}

	private static final class Segment implements ResolvedSegment {
		private final CqnReference.Segment segment;
		private final CdsStructuredType type;
		private final CdsElement element;
		private final Map<String, Object> keyValues;

		Segment(String id, CdsStructuredType type, CdsElement element, Map<String, Object> keyValues) {
			this.segment = CQL.refSegment(id);
			this.type = type;
			this.element = element;
			this.keyValues = keyValues;
		}

		@Override
		public CqnReference.Segment segment() {
			return segment;
		}

		@Override
		public CdsStructuredType type() {
			return type;
		}

		@Override
		public CdsElement element() {
			return element;
		}

		@Override
		public Map<String, Object> keyValues() {
			return keyValues;
		}
	}

	private record PathImpl(List<ResolvedSegment> segments) implements Path {
		@Override
		public Iterator<ResolvedSegment> iterator() {
			return segments.iterator();
		}

		@Override
		public ResolvedSegment root() {
			return segments.get(0);
		}

		@Override
		public ResolvedSegment target() {
			return segments.get(segments.size() - 1);
		}
	}

}
