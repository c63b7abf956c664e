// Stand-in for the service runtime, which cannot be had here: a named definition of the CDS model (service, entity, type, action, function ...).
package com.sap.cds.reflect;

public interface CdsDefinition extends CdsAnnotatable {

	/** @return the simple name, the part after the qualifier */
	String getName();

	String getQualifiedName();

	/** @return the part of the qualified name before the last dot, or "" */
	String getQualifier();

	CdsKind getKind();

	/** Casts this definition to the given interface. */
	<T extends CdsDefinition> T as(Class<T> type);

}
