package com.sap.cds.adapter.odata.v4.utils;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Element paths are dotted when they lead into structured elements, e.g. "dimensions.height".
 */
public class ElementUtils {

	private ElementUtils() {
	}

	/**
	 * A dotted element path becomes a ref with one segment per path step, so "dimensions.height"
	 * reads the element height of the structured element dimensions.
	 */
	public static ElementRef<?> aliasedGet(String elementPath) {
		return CQL.get(segments(elementPath));
	}

	/**
	 * A dotted association path becomes a ref with one segment per path step.
	 */
	public static StructuredType<?> aliasedTo(String associationPath) {
		return CQL.to(segments(associationPath));
	}

	public static Map<String, CdsElement> recursiveElements(CdsStructuredType type) {
		return recursiveElements(type, e -> true);
	}

	/**
	 * Structured elements are followed into their elements and are not listed themselves, so the
	 * keys are the dotted paths of the leaves, e.g. "dimensions.height". Associations are not
	 * followed. The filter selects which leaves are listed.
	 */
	public static Map<String, CdsElement> recursiveElements(CdsStructuredType type, Predicate<CdsElement> filter) {
		Map<String, CdsElement> elements = new LinkedHashMap<>();
		collect("", type, filter, elements);
		return elements;
	}

	private static void collect(String prefix, CdsStructuredType type, Predicate<CdsElement> filter,
			Map<String, CdsElement> elements) {
		type.elements().forEach(e -> {
			String path = prefix + e.getName();
			if (e.getType().isStructured()) {
				collect(path + ".", e.getType().as(CdsStructuredType.class), filter, elements);
			} else if (filter.test(e)) {
				elements.put(path, e);
			}
		});
	}

	private static List<CqnReference.Segment> segments(String path) {
		return Arrays.stream(path.split("\\.")).map(CQL::refSegment).toList();
	}
}
