// Stand-in for the service runtime, which cannot be had here: helpers over the model (key names, to-one check, target of a path).
package com.sap.cds.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

public final class CdsModelUtils {

	private CdsModelUtils() {
	}

	public static Collection<String> keyNames(CdsEntity entity) {
		return entity.keyElements().map(CdsElement::getName).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * True for a to-one association (and for any type that is neither an association nor an
	 * array).
	 */
	public static boolean isSingleValued(CdsType type) {
		if (type.isAssociation()) {
			return !type.as(CdsAssociationType.class).isToMany();
		}
		return !type.isArrayed();
	}

	/**
	 * The type the path leads to from the root, following associations and structured elements.
	 */
	public static CdsStructuredType target(CdsStructuredType root, List<? extends CqnReference.Segment> path) {
		CdsStructuredType type = root;
		for (CqnReference.Segment segment : path) {
			CdsType elementType = type.getElement(segment.id()).getType();
			if (elementType.isAssociation()) {
				type = elementType.as(CdsAssociationType.class).getTarget();
			} else if (elementType.isStructured()) {
				type = elementType.as(CdsStructuredType.class);
			} else {
				throw new IllegalArgumentException(
						"'" + segment.id() + "' of " + type.getQualifiedName() + " is neither association nor structure");
			}
		}
		return type;
	}

}
