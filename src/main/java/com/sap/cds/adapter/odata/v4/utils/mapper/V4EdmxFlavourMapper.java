/*
 * Moves values between nested CSN names and flattened EDMX names: a struct s with field f is s.f
 * in CSN and s_f in EDMX, and an association a with key id is a.id versus a_id. createMappings
 * builds these name pairs recursively from element types. remap walks the data depth-first with
 * DataProcessor and, for each map, moves values in the direction fixed by toCsn.
 */
package com.sap.cds.adapter.odata.v4.utils.mapper;

import com.sap.cds.impl.AssociationAnalyzer;
import com.sap.cds.impl.DataProcessor;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.util.DataUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class V4EdmxFlavourMapper implements EdmxFlavourMapper {

	/**
	 * True maps EDMX keys to nested CSN paths; false copies nested CSN values to flat EDMX keys.
	 */
	private final boolean toCsn;

	public V4EdmxFlavourMapper(boolean toCsn) {
		this.toCsn = toCsn;
	}

	@Override
	public String remap(String element, CdsStructuredType type) {
		// Identity mappings are filtered out, so an unmatched or plain name is returned unchanged;
		// with toCsn, for example, "addr_city" becomes "addr.city".
		return createMappings(type, true, false)
			.filter(m -> toCsn ? m.getEdmxName().equals(element) : m.getCsnName().equals(element))
			.map(m -> toCsn ? m.getCsnName() : m.getEdmxName())
			.findAny()
			.orElse(element);
	}

	@Override
	public <T extends Iterable<? extends Map<String, Object>>> T remap(T entries, CdsStructuredType entryType, Function<String,Boolean> isExpanded) {
		DataProcessor.create().withDepthFirst().action(new DataProcessor.Action() {
			@Override
			public void entries(Path path, CdsElement element, CdsStructuredType type, Iterable<Map<String,Object>> data) {
				remap(path, element, type, data, isExpanded);
			}
		})
		.process(entries, entryType);
		// The maps are changed in place, so the given entries object is returned.
		return entries;
	}

	private void remap(Path path, CdsElement element, CdsStructuredType type, Iterable<Map<String,Object>> data, Function<String,Boolean> isExpanded) {

		// structures are not flattened inside arrayed elements
		boolean insideArray = Stream.concat(StreamSupport.stream(path.spliterator(), false).map(p -> p.element()), Stream.of(element)).filter(Objects::nonNull)
			.anyMatch(e -> e.getType().isArrayed());

		// With an empty path the current type is its own root, so flattening applies only under an
		// entity root and outside arrays.
		CdsType rootType = path.iterator().hasNext() ? path.root().type() : type;
        boolean entityRoot = rootType instanceof CdsEntity;

		// Boolean.compare puts non-foreign-key mappings first, so they are handled before
		// foreign-key mappings in each map.
		List<MappingV4> mappings = createMappings(type, !insideArray && entityRoot, false)
			.sorted((m1,m2) -> Boolean.compare(m1.isForeignKey, m2.isForeignKey))
			.collect(Collectors.toList());

		for (Map<String,Object> map : data) {
			for (MappingV4 mapping : mappings) {

                if (toCsn) {
    				if (map.containsKey(mapping.getEdmxName())) {
						// The flat key is removed even when the CSN path already holds a value and
						// the moved value is dropped.
						Object value = map.remove(mapping.getEdmxName());
						if (!DataUtils.containsKey(map, mapping.getCsnName(), true)) {
							// don't overwrite existing
        					DataUtils.putPath(map, mapping.getCsnName(), value);
						}
                    }
                } else {

					// For mapping s_a_id this looks up s.a_id, so a value is copied only if the
					// nested map already holds the inner flattened key.
					String nextLevelCsnName = mapping.element.getName() + "." + mapping.innerMapping.getEdmxName();
					if (DataUtils.containsKey(map, nextLevelCsnName)) {

						Object value = DataUtils.getOrDefault(map, nextLevelCsnName, null);

						// Builds the dotted path of the element, e.g. items.author, from path
						// segments plus parent and element, for the expansion predicate.
						boolean expanded = isExpanded.apply(join(path, element, mapping.element));

						// if we don't expand, we only want to see the FKs!
						if (!mapping.isForeignKey || (!expanded && containsOnlyFKs(mapping, mappings, map))) {
							// Non-foreign-key sources are always removed. A foreign key is removed
							// only when its association is unexpanded and holds nothing but
							// foreign keys. An expanded association keeps its nested data beside
							// the flat key.
							removeDeep(map, nextLevelCsnName);
						}

						map.put(mapping.getEdmxName(), value);
                    }
                }
            }
        }
    }

	@Override
	public Stream<MappingV4> createMappings(CdsStructuredType type) {
		// Includes unmapped elements and flattens structs only when the type is an entity.
		return createMappings(type, type.getKind() == CdsKind.ENTITY, true);
	}

	private Stream<MappingV4> createMappings(CdsStructuredType type, boolean flattenStructs, boolean includeUnmapped) {
		// Without unmapped entries, mappings whose EDMX and CSN names are equal are dropped.
		return createMappings(type, flattenStructs, false, false, includeUnmapped)
				.filter(m -> includeUnmapped || !Objects.equals(m.getEdmxName(), m.getCsnName()));
	}

	private Stream<MappingV4> createMappings(CdsStructuredType type, boolean flattenStructs, boolean isForeignKey, boolean insideStruct, boolean includeUnmapped) {
		return type.elements().flatMap(e -> createMappings(e, flattenStructs, isForeignKey, insideStruct, includeUnmapped));
	}

	private Stream<MappingV4> createMappings(CdsElement element, boolean flattenStructs, boolean isForeignKey, boolean insideStruct, boolean includeUnmapped) {
		CdsType type = element.getType();
		if (type.isStructured()) {
			// Here a struct stays one whole mapping instead of one per field.
			if (includeUnmapped && !flattenStructs) {
				return Stream.of(new MappingV4(element, false));
			}
			return createMappings(type.as(CdsStructuredType.class), flattenStructs, isForeignKey, true, false)
				.map(i -> new MappingV4(element, false, i));
		} else if (type.isAssociation()) {
			// Each key element is expanded with isForeignKey true, so a key that is itself a
			// struct or association recurses further.
			Stream<MappingV4> mappings = AssociationAnalyzer.mappingElements(element)
				.flatMap(k -> createMappings(k.element(), flattenStructs, true, false, includeUnmapped))
				.map(i -> new MappingV4(element, true, i));
			// The association itself is also emitted at top level when unmapped entries are
			// wanted, or inside a flattened struct, giving e.g. s_a beside s_a_id.
			if ((includeUnmapped && !isForeignKey) || (flattenStructs && insideStruct)) {
				return Stream.concat(Stream.of(new MappingV4(element, false)), mappings);
			} else {
				return mappings;
			}
		} else {
			// Otherwise a plain scalar, such as a top-level field with no flattening, contributes
			// nothing.
			if (includeUnmapped || flattenStructs || isForeignKey) {
				return Stream.of(new MappingV4(element, isForeignKey));
			} else {
				return Stream.empty();
			}
		}
	}

	private String join(Path path, CdsElement parent, CdsElement element) {
		List<String> segments = new ArrayList<>();
		// Segments without an element are left out of the joined path.
		path.iterator().forEachRemaining(s -> {
			if (s.element() != null) {
				segments.add(s.segment().id());
			}
		});
		if (parent != null)
			segments.add(parent.getName());
		segments.add(element.getName());
		return String.join(".", segments);
	}

	private boolean containsOnlyFKs(MappingV4 current, List<MappingV4> others, Map<String,Object> map) {
		if (!current.isForeignKey || !current.element.getType().isAssociation())
			return false;
		Object assoc = map.get(current.element.getName());
		if (assoc instanceof Map) {
			Map<?, ?> assocMap = (Map<?, ?>) assoc;
			List<String> fks = others.stream()
				.filter(o -> o.element.getName().equals(current.element.getName()))
				.map(o -> o.innerMapping.getEdmxName())
				.collect(Collectors.toList());
			// An empty association map also passes, because containsAll of an empty key set is
			// true.
			return fks.containsAll(assocMap.keySet());
		}
		return false;
	}

	/**
	 * Removes the key at a dotted path, then prunes each parent that becomes empty; removing a.id
	 * from {a={id=1}} empties a, and the recursion then removes a, leaving {}.
	 */
	private void removeDeep(Map<String,Object> data, String path) {
		int lastDot = path.lastIndexOf(".");
		if (lastDot > 0) {
			String start = path.substring(0, lastDot);
			String end = path.substring(lastDot + 1);
			Map<String,Object> last = (Map<String, Object>) DataUtils.getOrDefault(data, start, null);
			if (last != null) {
				last.remove(end);
				if (last.isEmpty()) {
					removeDeep(data, start);
				}
			}
		} else {
			data.remove(path);
		}
	}

	/**
	 * A chain of elements: element is the outer step and innerMapping the rest, so a with inner id
	 * gives EDMX a_id and CSN a.id.
	 */
	private class MappingV4 implements Mapping {

		private final CdsElement element;
		private final boolean isForeignKey;
		private final Mapping innerMapping;

		public MappingV4(CdsElement element, boolean isForeignKey) {
			this(element, isForeignKey, null);
		}

		public MappingV4(CdsElement element, boolean isForeignKey, Mapping innerMapping) {
			this.element = element;
			this.isForeignKey = isForeignKey;
			this.innerMapping = innerMapping;
		}

		@Override
		public CdsElement getTargetElement() {
			// Follows the chain to its innermost element.
			return innerMapping == null ? element : innerMapping.getTargetElement();
		}

		@Override
		public CdsElement getRootElement() {
			return element;
		}

		@Override
		public String getEdmxName() {
			return innerMapping == null ? element.getName() : element.getName() + "_" + innerMapping.getEdmxName();
		}

		@Override
		public String getCsnName() {
			return innerMapping == null ? element.getName() : element.getName() + "." + innerMapping.getCsnName();
		}
	}
}
