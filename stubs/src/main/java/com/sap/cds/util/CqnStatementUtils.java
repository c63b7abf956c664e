// Stand-in for the service runtime, which cannot be had here: helpers that build parts of statements from the model.
package com.sap.cds.util;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.sap.cds.impl.AssociationAnalyzer;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;

public final class CqnStatementUtils {

	private CqnStatementUtils() {
	}

	/**
	 * One column per element of the type that passes the filter. Associations are left out, or,
	 * with includeAssociations, the managed to-one ones are kept (selecting them gives their foreign
	 * keys as a structure, e.g. author: {ID: 1}).
	 */
	public static List<CqnSelectListValue> selectElements(CdsStructuredType type, boolean includeAssociations,
			Predicate<CdsElement> filter) {
		return type.elements().filter(filter).filter(e -> !e.getType().isAssociation()
				|| includeAssociations && CdsModelUtils.isSingleValued(e.getType())
						&& AssociationAnalyzer.mappingElements(e).findAny().isPresent())
				.map(e -> CQL.get(e.getName()).asValue()).collect(Collectors.toList());
	}

}
