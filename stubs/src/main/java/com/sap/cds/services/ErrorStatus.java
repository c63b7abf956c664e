// Stand-in for the service runtime, which cannot be had here: an error kind with its HTTP status and message text.
package com.sap.cds.services;

public interface ErrorStatus {

	int getHttpStatus();

	/** The message template; "{}" stands for the next argument. */
	String getDescription();

}
