// Stand-in for the service runtime, which cannot be had here: the user and time of a request, as data code sees them.
package com.sap.cds;

import java.time.Instant;

public interface SessionContext {

	String getUserName();

	/** The request's "now", the same for all data written in one request. */
	Instant getNow();

	static SessionContext create(String userName, Instant now) {
		return new SessionContext() {
			@Override
			public String getUserName() {
				return userName;
			}

			@Override
			public Instant getNow() {
				return now;
			}
		};
	}

}
