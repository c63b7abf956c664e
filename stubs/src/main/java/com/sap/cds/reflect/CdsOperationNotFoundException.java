// Stand-in for the service runtime, which cannot be had here: thrown when a service or entity has no action or function of the name asked for.
package com.sap.cds.reflect;

public class CdsOperationNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CdsOperationNotFoundException(CdsKind kind, String name, CdsDefinition definition) {
		super("No " + kind.name().toLowerCase() + " '" + name + "' in '" + definition.getQualifiedName() + "'");
	}

}
