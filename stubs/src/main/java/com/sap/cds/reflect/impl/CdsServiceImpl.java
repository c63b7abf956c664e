// Stand-in for the service runtime, which cannot be had here: a service; its entities, actions and functions are the model's definitions named "<service>.*".
package com.sap.cds.reflect.impl;

import java.util.stream.Stream;

import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsService;

class CdsServiceImpl extends CdsDefinitionImpl implements CdsService {

	private final CdsModelImpl model;

	CdsServiceImpl(CdsModelImpl model, String qualifiedName, Annotations annotations) {
		super(qualifiedName, CdsKind.SERVICE, annotations);
		this.model = model;
	}

	private boolean inService(String qualifiedName) {
		return qualifiedName.startsWith(getQualifiedName() + ".");
	}

	@Override
	public Stream<CdsEntity> entities() {
		return model.entities().filter(e -> inService(e.getQualifiedName()));
	}

	@Override
	public Stream<CdsAction> actions() {
		return model.definitions(CdsAction.class).filter(a -> inService(a.getQualifiedName()));
	}

	@Override
	public Stream<CdsFunction> functions() {
		return model.definitions(CdsFunction.class).filter(f -> inService(f.getQualifiedName()));
	}

}
