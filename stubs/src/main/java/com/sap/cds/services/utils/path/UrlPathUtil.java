// Stand-in for the service runtime, which cannot be had here: helpers for URL paths and the HTTP methods of CDS events.
package com.sap.cds.services.utils.path;

import com.sap.cds.services.utils.StringUtils;

public class UrlPathUtil {

	public enum HttpMethod {
		GET, POST, PUT, PATCH, DELETE
	}

	private UrlPathUtil() {
	}

	/** A base path with one leading and no trailing slash; "/" for an empty one. */
	public static String normalizeBasePath(String basePath) {
		String trimmed = basePath == null ? "" : StringUtils.trim(basePath.trim(), '/');
		return "/" + trimmed;
	}

	/** The HTTP method that carries a CDS event, or null for events without one. */
	public static String cdsEvent2HttpMethod(String cdsEvent) {
		if (cdsEvent == null) {
			return null;
		}
		return switch (cdsEvent) {
		case "READ" -> HttpMethod.GET.name();
		case "CREATE" -> HttpMethod.POST.name();
		case "UPDATE" -> HttpMethod.PATCH.name();
		case "UPSERT" -> HttpMethod.PUT.name();
		case "DELETE" -> HttpMethod.DELETE.name();
		default -> null;
		};
	}

}
