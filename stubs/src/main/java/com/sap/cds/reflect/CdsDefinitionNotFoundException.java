// Stand-in for the service runtime, which cannot be had here: thrown when the model has no definition of the name asked for.
package com.sap.cds.reflect;

public class CdsDefinitionNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CdsDefinitionNotFoundException(CdsKind kind, String qualifiedName) {
		super("No " + kind.name().toLowerCase() + " '" + qualifiedName + "' in the CDS model");
	}

}
