// Stand-in for the service runtime, which cannot be had here: an action (bound or unbound).
package com.sap.cds.reflect.impl;

import java.util.List;
import java.util.Optional;

import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsType;

class CdsActionImpl extends CdsOperationImpl implements CdsAction {

	CdsActionImpl(String qualifiedName, Annotations annotations, List<CdsParameter> parameters, CdsParameter returns) {
		super(qualifiedName, CdsKind.ACTION, annotations, parameters, returns);
	}

	@Override
	public Optional<CdsType> returnType() {
		return Optional.ofNullable(returnTypeOrNull());
	}

}
