// Stand-in for the service runtime, which cannot be had here: a function (bound or unbound).
package com.sap.cds.reflect.impl;

import java.util.List;

import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsType;

class CdsFunctionImpl extends CdsOperationImpl implements CdsFunction {

	CdsFunctionImpl(String qualifiedName, Annotations annotations, List<CdsParameter> parameters, CdsParameter returns) {
		super(qualifiedName, CdsKind.FUNCTION, annotations, parameters, returns);
	}

	@Override
	public CdsType getReturnType() {
		return returnTypeOrNull();
	}

}
