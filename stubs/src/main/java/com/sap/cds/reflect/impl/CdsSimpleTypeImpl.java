// Stand-in for the service runtime, which cannot be had here: a scalar type with its length, precision and scale.
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsSimpleType;

/**
 * Keeps a scalar type's base type with length, precision and scale, which may be null.
 */
class CdsSimpleTypeImpl extends CdsTypeImpl implements CdsSimpleType {

	private final CdsBaseType type;
	private final Integer length;
	private final Integer precision;
	private final Integer scale;

	CdsSimpleTypeImpl(String qualifiedName, Annotations annotations, CdsBaseType type, Integer length,
			Integer precision, Integer scale) {
		super(qualifiedName, CdsKind.TYPE, annotations);
		this.type = type;
		this.length = length;
		this.precision = precision;
		this.scale = scale;
	}

	@Override
	public boolean isSimple() {
		return true;
	}

	@Override
	public CdsBaseType getType() {
		return type;
	}

	@Override
	public Integer getLength() {
		return length;
	}

	@Override
	public Integer getPrecision() {
		return precision;
	}

	@Override
	public Integer getScale() {
		return scale;
	}

}
