// Stand-in for the service runtime, which cannot be had here: common part of the model's types; each kind of type overrides its own test.
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsType;

abstract class CdsTypeImpl extends CdsDefinitionImpl implements CdsType {

	CdsTypeImpl(String qualifiedName, CdsKind kind, Annotations annotations) {
		super(qualifiedName, kind, annotations);
	}

	@Override
	public boolean isSimple() {
		return false;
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

}
