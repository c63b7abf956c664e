// Stand-in for the service runtime, which cannot be had here: thrown when a structured type has no element of the name asked for.
package com.sap.cds.reflect;

public class CdsElementNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CdsElementNotFoundException(String name, CdsStructuredType type) {
		super("No element '" + name + "' in '" + type.getQualifiedName() + "'");
	}

}
