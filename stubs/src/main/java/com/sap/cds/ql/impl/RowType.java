// Stand-in for the service runtime, which cannot be had here: the type of the rows an $apply transformation produces: kept elements of the input plus computed ones.
package com.sap.cds.ql.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

public final class RowType implements CdsStructuredType {

	private final CdsStructuredType input;
	private final Map<String, CdsElement> elements = new LinkedHashMap<>();

	RowType(CdsStructuredType input) {
		this.input = input;
	}

	void keep(CdsElement element) {
		elements.put(element.getName(), element);
	}

	void add(String name, CdsBaseType type) {
		elements.put(name, new Computed(name, new Simple(type), this));
	}

	@Override
	public Optional<CdsElement> findElement(String name) {
		CdsElement element = elements.get(name);
		if (element == null && name.contains(".")) {
			// a path into a kept association or structure
			String first = name.substring(0, name.indexOf('.'));
			if (elements.containsKey(first)) {
				return input.findElement(name);
			}
		}
		return Optional.ofNullable(element);
	}

	@Override
	public CdsElement getElement(String name) {
		return findElement(name).orElseThrow(() -> new IllegalArgumentException(
				"No element '" + name + "' in the result of a transformation of " + input.getQualifiedName()));
	}

	@Override
	public Stream<CdsElement> elements() {
		return new ArrayList<>(elements.values()).stream();
	}

	@Override
	public Stream<CdsElement> keyElements() {
		return elements().filter(CdsElement::isKey);
	}

	@Override
	public Stream<CdsElement> associations() {
		return elements().filter(e -> e.getType().isAssociation());
	}

	@Override
	public Stream<CdsElement> nonAssociationElements() {
		return elements().filter(e -> !e.getType().isAssociation());
	}

	@Override
	public CdsElement getAssociation(String name) {
		CdsElement element = getElement(name);
		if (!element.getType().isAssociation()) {
			throw new IllegalArgumentException("'" + name + "' is no association");
		}
		return element;
	}

	@Override
	public CdsStructuredType getTargetOf(String associationPath) {
		String first = associationPath.contains(".") ? associationPath.substring(0, associationPath.indexOf('.'))
				: associationPath;
		getElement(first);
		return input.getTargetOf(associationPath);
	}

	@Override
	public boolean isSimple() {
		return false;
	}

	@Override
	public boolean isStructured() {
		return true;
	}

	@Override
	public boolean isAssociation() {
		return false;
	}

	@Override
	public boolean isArrayed() {
		return false;
	}

	@Override
	public String getName() {
		return input.getName();
	}

	@Override
	public String getQualifiedName() {
		return input.getQualifiedName();
	}

	@Override
	public String getQualifier() {
		return input.getQualifier();
	}

	@Override
	public CdsKind getKind() {
		return CdsKind.TYPE;
	}

	@Override
	public <T extends CdsDefinition> T as(Class<T> type) {
		return type.cast(this);
	}

	@Override
	public <T> Optional<T> getAnnotationValue(String name) {
		return Optional.empty();
	}

	@Override
	public String toString() {
		return "RowType" + new ArrayList<>(elements.keySet());
	}

	private record Computed(String name, CdsType type, CdsStructuredType declaringType) implements CdsElement {

		@Override
		public String getName() {
			return name;
		}

		@Override
		public CdsType getType() {
			return type;
		}

		@Override
		public boolean isKey() {
			return false;
		}

		@Override
		public CdsStructuredType getDeclaringType() {
			return declaringType;
		}

		@Override
		public Optional<Object> defaultValue() {
			return Optional.empty();
		}

		@Override
		public <T> Optional<T> getAnnotationValue(String name) {
			return Optional.empty();
		}

	}

	private record Simple(CdsBaseType baseType) implements CdsSimpleType {

		@Override
		public CdsBaseType getType() {
			return baseType;
		}

		@Override
		public Integer getLength() {
			return null;
		}

		@Override
		public Integer getPrecision() {
			return null;
		}

		@Override
		public Integer getScale() {
			return null;
		}

		@Override
		public boolean isSimple() {
			return true;
		}

		@Override
		public boolean isStructured() {
			return false;
		}

		@Override
		public boolean isAssociation() {
			return false;
		}

		@Override
		public boolean isArrayed() {
			return false;
		}

		@Override
		public String getName() {
			return baseType.cdsName();
		}

		@Override
		public String getQualifiedName() {
			return baseType.cdsName();
		}

		@Override
		public String getQualifier() {
			return "cds";
		}

		@Override
		public CdsKind getKind() {
			return CdsKind.TYPE;
		}

		@Override
		public <T extends CdsDefinition> T as(Class<T> type) {
			return type.cast(this);
		}

		@Override
		public <T> Optional<T> getAnnotationValue(String name) {
			return Optional.empty();
		}

	}

	static List<String> names(CdsStructuredType type) {
		return type.elements().map(CdsElement::getName).toList();
	}

}
