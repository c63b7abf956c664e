// Stand-in for the service runtime, which cannot be had here: the foreign key mapping of managed associations.
package com.sap.cds.impl;

import java.util.Map;
import java.util.stream.Stream;

import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.impl.CdsAssociationTypeImpl;

public final class AssociationAnalyzer {

	private AssociationAnalyzer() {
	}

	/**
	 * One mapping per foreign key of a managed association: the key element of the target and the
	 * local foreign key element, e.g. Authors.ID / author_ID. None for an unmanaged association.
	 */
	public static Stream<Mapping> mappingElements(CdsElement association) {
		CdsAssociationType type = association.getType().as(CdsAssociationType.class);
		if (!(type instanceof CdsAssociationTypeImpl impl)) {
			return Stream.empty();
		}
		CdsEntity target = type.getTarget();
		Map<String, String> foreignKeys = impl.foreignKeys();
		return foreignKeys.entrySet().stream().map(fk -> new Mapping(target.getElement(fk.getKey()),
				association.getDeclaringType().findElement(fk.getValue()).orElse(null)));
	}

	/**
	 * @param element the key element of the target
	 * @param foreignKey the foreign key element of the association's entity
	 */
	public record Mapping(CdsElement element, CdsElement foreignKey) {
	}

}
