// Stand-in for the service runtime, which cannot be had here: a parameter or the return declaration of an action or function, or a parameter of an entity.
package com.sap.cds.reflect.impl;

import java.util.Optional;
import java.util.function.Supplier;

import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsType;

class CdsParameterImpl implements CdsParameter {

	private final String name;
	private final Annotations annotations;
	private final Supplier<CdsType> type;

	CdsParameterImpl(String name, Annotations annotations, Supplier<CdsType> type) {
		this.name = name;
		this.annotations = annotations;
		this.type = type;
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
	public <T> Optional<T> getAnnotationValue(String name) {
		return annotations.get(name);
	}

	@Override
	public String toString() {
		return name;
	}

}
