// Stand-in for the service runtime, which cannot be had here: a structured type (named, anonymous or an aspect); its elements are read on first use.
package com.sap.cds.reflect.impl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementNotFoundException;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

/**
 * Builds its element map from the model's reading of the elements node on first use, under the
 * object's lock, in read order. A dotted name such as "a.b" not found whole is looked up part by
 * part through structured types and association targets, as getTargetOf does for association
 * paths.
 */
class CdsStructuredTypeImpl extends CdsTypeImpl implements CdsStructuredType {

	final CdsModelImpl model;
	private final JsonNode elementsNode;
	private Map<String, CdsElement> elements;

	CdsStructuredTypeImpl(CdsModelImpl model, String qualifiedName, CdsKind kind, Annotations annotations,
			JsonNode elementsNode) {
		super(qualifiedName, kind, annotations);
		this.model = model;
		this.elementsNode = elementsNode;
	}

	private synchronized Map<String, CdsElement> elementMap() {
		if (elements == null) {
			Map<String, CdsElement> map = new LinkedHashMap<>();
			for (CdsElement element : model.readElements(this, elementsNode)) {
				map.put(element.getName(), element);
			}
			elements = map;
		}
		return elements;
	}

	@Override
	public boolean isStructured() {
		return true;
	}

	@Override
	public Optional<CdsElement> findElement(String name) {
		CdsElement element = elementMap().get(name);
		if (element != null) {
			return Optional.of(element);
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			CdsElement first = elementMap().get(name.substring(0, dot));
			CdsStructuredType next = first == null ? null : structuredOf(first.getType());
			if (next != null) {
				return next.findElement(name.substring(dot + 1));
			}
		}
		return Optional.empty();
	}

	private static CdsStructuredType structuredOf(CdsType type) {
		if (type.isStructured()) {
			return type.as(CdsStructuredType.class);
		} else if (type.isAssociation()) {
			return type.as(CdsAssociationType.class).getTarget();
		}
		return null;
	}

	@Override
	public CdsElement getElement(String name) {
		return findElement(name).orElseThrow(() -> new CdsElementNotFoundException(name, this));
	}

	@Override
	public Stream<CdsElement> elements() {
		return List.copyOf(elementMap().values()).stream();
	}

	@Override
	public Stream<CdsElement> keyElements() {
		return elements().filter(CdsElement::isKey);
	}

	@Override
	public Stream<CdsElement> associations() {
		return elements().filter(e -> e.getType().isAssociation());
	}

	@Override
	public Stream<CdsElement> nonAssociationElements() {
		return elements().filter(e -> !e.getType().isAssociation());
	}

	@Override
	public CdsElement getAssociation(String name) {
		return findElement(name).filter(e -> e.getType().isAssociation())
				.orElseThrow(() -> new CdsElementNotFoundException(name, this));
	}

	@Override
	public CdsStructuredType getTargetOf(String associationPath) {
		CdsStructuredType type = this;
		for (String segment : associationPath.split("\\.")) {
			CdsStructuredType next = structuredOf(type.getElement(segment).getType());
			if (next == null) {
				throw new CdsElementNotFoundException(segment, type);
			}
			type = next;
		}
		return type;
	}

}
