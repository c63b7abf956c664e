package com.sap.cds.adapter.odata.v4.utils.mapper;

import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Keeps all names as they are: EDMX and CSN names are the same element names.
 */
public class NoopEdmxFlavourMapper implements EdmxFlavourMapper {

	@Override
	public String remap(String element, CdsStructuredType type) {
		return element;
	}

	@Override
	public <T extends Iterable<? extends Map<String, Object>>> T remap(T entries, CdsStructuredType entryType,
			Function<String, Boolean> isExpanded) {
		return entries;
	}

	@Override
	public Stream<? extends Mapping> createMappings(CdsStructuredType type) {
		// one mapping per element, named the same on both sides
		return type.elements().map(NoopMapping::new);
	}

	private static class NoopMapping implements Mapping {

		private final CdsElement element;

		NoopMapping(CdsElement element) {
			this.element = element;
		}

		@Override
		public CdsElement getTargetElement() {
			return element;
		}

		@Override
		public CdsElement getRootElement() {
			return element;
		}

		@Override
		public String getEdmxName() {
			return element.getName();
		}

		@Override
		public String getCsnName() {
			return element.getName();
		}
	}
}
