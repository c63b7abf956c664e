// Stand-in for the service runtime, which cannot be had here: all services of the runtime, by name.
package com.sap.cds.services;

import java.util.stream.Stream;

public interface ServiceCatalog {

	/** The service of the type with the name, or null. */
	<S extends Service> S getService(Class<S> type, String name);

	<S extends Service> Stream<S> getServices(Class<S> type);

}
