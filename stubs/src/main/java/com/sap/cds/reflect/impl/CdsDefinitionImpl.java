// Stand-in for the service runtime, which cannot be had here: common part of the model's definitions: names, kind and annotations.
package com.sap.cds.reflect.impl;

import java.util.Optional;

import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsKind;

/**
 * Splits the qualified name at its last dot for name and qualifier ("shop.Books" gives "Books" and
 * "shop"); annotation lookups go to Annotations.
 */
abstract class CdsDefinitionImpl implements CdsDefinition {

	private final String qualifiedName;
	private final CdsKind kind;
	final Annotations annotations;

	CdsDefinitionImpl(String qualifiedName, CdsKind kind, Annotations annotations) {
		this.qualifiedName = qualifiedName;
		this.kind = kind;
		this.annotations = annotations;
	}

	@Override
	public String getName() {
		return qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
	}

	@Override
	public String getQualifiedName() {
		return qualifiedName;
	}

	@Override
	public String getQualifier() {
		int dot = qualifiedName.lastIndexOf('.');
		return dot < 0 ? "" : qualifiedName.substring(0, dot);
	}

	@Override
	public CdsKind getKind() {
		return kind;
	}

	@Override
	public <T extends CdsDefinition> T as(Class<T> type) {
		return type.cast(this);
	}

	@Override
	public <T> Optional<T> getAnnotationValue(String name) {
		return annotations.get(name);
	}

	@Override
	public String toString() {
		return kind + " " + qualifiedName;
	}

}
