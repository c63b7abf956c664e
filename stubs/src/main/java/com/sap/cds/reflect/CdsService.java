// Stand-in for the service runtime, which cannot be had here: a service with its entities and unbound actions and functions.
package com.sap.cds.reflect;

import java.util.stream.Stream;

public interface CdsService extends CdsDefinition {

	/** @return the entities whose qualified name starts with "<service>." */
	Stream<CdsEntity> entities();

	Stream<CdsAction> actions();

	Stream<CdsFunction> functions();

}
