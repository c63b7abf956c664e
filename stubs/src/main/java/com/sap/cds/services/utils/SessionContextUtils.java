// Stand-in for the service runtime, which cannot be had here: gives the data layer's view (user, now); there is no authentication here, so the user is "anonymous" of a request context.
package com.sap.cds.services.utils;

import java.time.Instant;

import com.sap.cds.SessionContext;
import com.sap.cds.services.request.RequestContext;

public class SessionContextUtils {

	private SessionContextUtils() {
	}

	/** The request's "now" is the time of this call. */
	public static SessionContext toSessionContext(RequestContext context) {
		return SessionContext.create("anonymous", Instant.now());
	}

}
