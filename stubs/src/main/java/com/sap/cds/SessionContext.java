// Stand-in for the service runtime, which cannot be had here: the user, locale and time of a request, as data code sees them.
package com.sap.cds;

import java.time.Instant;
import java.util.Locale;

public interface SessionContext {

	String getUserName();

	Locale getLocale();

	/** The request's "now", the same for all data written in one request. */
	Instant getNow();

	static SessionContext create(String userName, Locale locale, Instant now) {
		return new SessionContext() {
			@Override
			public String getUserName() {
				return userName;
			}

			@Override
			public Locale getLocale() {
				return locale;
			}

			@Override
			public Instant getNow() {
				return now;
			}
		};
	}

}
