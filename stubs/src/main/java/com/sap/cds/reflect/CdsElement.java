// Stand-in for the service runtime, which cannot be had here: an element of a structured type or entity.
package com.sap.cds.reflect;

import java.util.Optional;

public interface CdsElement extends CdsAnnotatable {

	String getName();

	CdsType getType();

	boolean isKey();

	/** @return the structured type or entity declaring this element */
	CdsStructuredType getDeclaringType();

	/** @return the default value of the CSN ("default": {"val": ...}), if any */
	Optional<Object> defaultValue();

}
