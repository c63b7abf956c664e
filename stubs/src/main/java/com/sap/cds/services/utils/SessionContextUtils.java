// Stand-in for the service runtime, which cannot be had here: gives the data layer's view (user, locale, now) of a request context.
package com.sap.cds.services.utils;

import java.time.Instant;

import com.sap.cds.SessionContext;
import com.sap.cds.services.request.RequestContext;

public class SessionContextUtils {

	private SessionContextUtils() {
	}

	public static SessionContext toSessionContext(RequestContext context) {
		return SessionContext.create("anonymous",
				context == null || context.getParameterInfo() == null ? null : context.getParameterInfo().getLocale(),
				Instant.now());
	}

}
