// Stand-in for the service runtime, which cannot be had here: the plug-in point through which the runtime finds and mounts protocol servlets.
package com.sap.cds.adapter;

/**
 * Found with {@link java.util.ServiceLoader}; the runtime hands itself over first when the factory
 * is {@link com.sap.cds.services.runtime.CdsRuntimeAware}.
 */
public interface ServletAdapterFactory {

	/** The servlet to mount (a jakarta.servlet.Servlet). */
	Object create();

	boolean isEnabled();

	String getBasePath();

	/** Servlet mappings, each ending with "/*". */
	String[] getMappings();

	/** The tree of paths the servlet serves, with their publicness. */
	UrlResourcePath getServletPath();

}
