// Stand-in for the service runtime, which cannot be had here: an element of a structured type; its type is resolved on first use.
package com.sap.cds.reflect.impl;

import java.util.Optional;
import java.util.function.Supplier;

import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

/**
 * Holds an element's name, key flag, default value and annotations; getType asks the given
 * supplier on every call, so when the type is resolved depends on that supplier.
 */
class CdsElementImpl implements CdsElement {

	private final String name;
	private final CdsStructuredType declaringType;
	private final boolean key;
	private final Annotations annotations;
	private final Supplier<CdsType> type;
	private final Object defaultValue;

	CdsElementImpl(String name, CdsStructuredType declaringType, boolean key, Annotations annotations,
			Supplier<CdsType> type, Object defaultValue) {
		this.name = name;
		this.declaringType = declaringType;
		this.key = key;
		this.annotations = annotations;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public CdsType getType() {
		return type.get();
	}

	@Override
	public boolean isKey() {
		return key;
	}

	@Override
	public CdsStructuredType getDeclaringType() {
		return declaringType;
	}

	@Override
	public Optional<Object> defaultValue() {
		return Optional.ofNullable(defaultValue);
	}

	@Override
	public <T> Optional<T> getAnnotationValue(String name) {
		return annotations.get(name);
	}

	@Override
	public String toString() {
		return declaringType.getQualifiedName() + ":" + name;
	}

}
