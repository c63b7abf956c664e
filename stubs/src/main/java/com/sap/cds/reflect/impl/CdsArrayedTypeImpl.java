// Stand-in for the service runtime, which cannot be had here: the type of an array ("many"), with its items type.
package com.sap.cds.reflect.impl;

import java.util.function.Supplier;

import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsType;

class CdsArrayedTypeImpl extends CdsTypeImpl implements CdsArrayedType {

	private final Supplier<CdsType> itemsType;

	CdsArrayedTypeImpl(String qualifiedName, Annotations annotations, Supplier<CdsType> itemsType) {
		super(qualifiedName, CdsKind.TYPE, annotations);
		this.itemsType = itemsType;
	}

	@Override
	public boolean isArrayed() {
		return true;
	}

	@Override
	public CdsType getItemsType() {
		return itemsType.get();
	}

}
