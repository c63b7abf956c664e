// Stand-in for the service runtime, which cannot be had here: an entity with its bound actions and functions, and its parameters.
package com.sap.cds.reflect;

import java.util.stream.Stream;

public interface CdsEntity extends CdsStructuredType {

	Stream<CdsAction> actions();

	Stream<CdsFunction> functions();

	/** @return the parameters of a parameterized entity, e.g. {@code entity X(p: Integer) as select ...} */
	Stream<CdsParameter> params();

	/** @throws CdsOperationNotFoundException if there is no such bound action */
	CdsAction getAction(String name);

	/** @throws CdsOperationNotFoundException if there is no such bound function */
	CdsFunction getFunction(String name);

}
