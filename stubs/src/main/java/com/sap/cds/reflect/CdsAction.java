// Stand-in for the service runtime, which cannot be had here: an action, bound to an entity or unbound in a service.
package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

public interface CdsAction extends CdsDefinition {

	Stream<CdsParameter> parameters();

	/** @return the return type, empty if the action returns nothing */
	Optional<CdsType> returnType();

	/** @return the return declaration with its annotations, named "returns" */
	Optional<CdsParameter> returns();

}
