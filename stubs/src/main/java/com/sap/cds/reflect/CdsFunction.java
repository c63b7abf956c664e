// Stand-in for the service runtime, which cannot be had here: a function, bound to an entity or unbound in a service.
package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

public interface CdsFunction extends CdsDefinition {

	Stream<CdsParameter> parameters();

	CdsType getReturnType();

	/** @return the return declaration with its annotations, named "returns" */
	Optional<CdsParameter> returns();

}
