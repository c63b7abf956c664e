/*
 * Renames data between flattened EDMX names and CSN names. create picks the implementation from
 * the flavour, and the single-map and two-argument remap overloads delegate to the three-argument
 * remap.
 */
package com.sap.cds.adapter.odata.v4.utils.mapper;

import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

public interface EdmxFlavourMapper {

	public enum EdmxFlavour {
		NOOP,
		V4,
		X4
	}

	public static EdmxFlavourMapper create (EdmxFlavour flavour, boolean toCsn) {
		// Only V4 gets a real mapper; NOOP and X4 both get the no-op implementation.
		switch (flavour) {
			case V4: return new V4EdmxFlavourMapper(toCsn);
			default: return new NoopEdmxFlavourMapper();
		}
	}

	String remap(String element, CdsStructuredType type);

	default <T extends Map<String,Object>> T remap (T entry, CdsStructuredType entryType) {
		// Arrays.asList wraps the one map so the list overload can handle it, and get(0) takes its
		// single element back.
		return remap(Arrays.asList(entry), entryType).get(0);
	}

	default <T extends Iterable<? extends Map<String,Object>>> T remap (T entries, CdsStructuredType entryType) {
		// The predicate reports every path as expanded.
		return remap(entries, entryType, path -> true);
	}

	<T extends Iterable<? extends Map<String, Object>>> T remap(T entries, CdsStructuredType entryType, Function<String, Boolean> isExpanded);

	public static interface Mapping {

		CdsElement getTargetElement();

		CdsElement getRootElement();

		String getEdmxName();

		String getCsnName();

	}

	Stream<? extends Mapping> createMappings(CdsStructuredType type);

}
