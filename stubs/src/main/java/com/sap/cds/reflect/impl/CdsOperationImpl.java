// Stand-in for the service runtime, which cannot be had here: common part of actions and functions: parameters and return declaration.
package com.sap.cds.reflect.impl;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsType;

abstract class CdsOperationImpl extends CdsDefinitionImpl {

	private final List<CdsParameter> parameters;
	private final CdsParameter returns;

	CdsOperationImpl(String qualifiedName, CdsKind kind, Annotations annotations, List<CdsParameter> parameters,
			CdsParameter returns) {
		super(qualifiedName, kind, annotations);
		this.parameters = parameters;
		this.returns = returns;
	}

	public Stream<CdsParameter> parameters() {
		return parameters.stream();
	}

	public Optional<CdsParameter> returns() {
		return Optional.ofNullable(returns);
	}

	CdsType returnTypeOrNull() {
		return returns == null ? null : returns.getType();
	}

}
