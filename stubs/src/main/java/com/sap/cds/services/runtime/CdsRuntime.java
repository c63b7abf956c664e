// Stand-in for the service runtime, which cannot be had here: the runtime's entry point (configuration, contexts, services, providers).
package com.sap.cds.services.runtime;

import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.environment.CdsEnvironment;
import com.sap.cds.services.request.ParameterInfo;

public interface CdsRuntime {

	CdsEnvironment getEnvironment();

	ServiceCatalog getServiceCatalog();

	/** Runs code in a new request context. */
	RequestContextRunner requestContext();

	/** Runs code in a new change set. */
	ChangeSetContextRunner changeSetContext();

	/** The parameters of the HTTP request served on this thread (empty when there is none). */
	ParameterInfo getProvidedParameterInfo();

	/** A provider the runtime offers, e.g. the EdmxProvider, or null. */
	<T> T getProvider(Class<T> type);

}
