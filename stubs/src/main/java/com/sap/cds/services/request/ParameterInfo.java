// Stand-in for the service runtime, which cannot be had here: the parameters of the request being served (headers, locale).
package com.sap.cds.services.request;

import java.util.Locale;
import java.util.Map;

public interface ParameterInfo {

	/** The request's locale, or null when it gives none. */
	Locale getLocale();

	Map<String, String> getHeaders();

	/** The header with the name, ignoring case, or null. */
	default String getHeader(String name) {
		return getHeaders().entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(name))
				.map(Map.Entry::getValue).findFirst().orElse(null);
	}

}
