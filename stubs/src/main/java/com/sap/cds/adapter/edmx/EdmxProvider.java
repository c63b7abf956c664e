// Stand-in for the service runtime, which cannot be had here: gives the EDMX document of a service, when the application provides one.
package com.sap.cds.adapter.edmx;

public interface EdmxProvider {

	/**
	 * @param serviceName the qualified name of the service
	 * @return the EDMX document, or null when there is none for the service
	 */
	String getEdmx(String serviceName);

}
