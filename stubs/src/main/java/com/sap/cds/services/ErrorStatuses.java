// Stand-in for the service runtime, which cannot be had here: the plain HTTP error statuses.
package com.sap.cds.services;

import java.util.Arrays;

public enum ErrorStatuses implements ErrorStatus {

	BAD_REQUEST(400, "Bad request"),
	NOT_FOUND(404, "Not found"),
	METHOD_NOT_ALLOWED(405, "Method not allowed"),
	NOT_ACCEPTABLE(406, "Not acceptable"),
	PRECONDITION_FAILED(412, "Precondition failed"),
	UNSUPPORTED_MEDIA_TYPE(415, "Unsupported media type"),
	PRECONDITION_REQUIRED(428, "Precondition required"),
	SERVER_ERROR(500, "Internal server error"),
	NOT_IMPLEMENTED(501, "Not implemented");

	private final int httpStatus;
	private final String description;

	ErrorStatuses(int httpStatus, String description) {
		this.httpStatus = httpStatus;
		this.description = description;
	}

	@Override
	public int getHttpStatus() {
		return httpStatus;
	}

	@Override
	public String getDescription() {
		return description;
	}

	/** The status with the given HTTP code, or null. */
	public static ErrorStatus getByCode(int httpStatus) {
		return Arrays.stream(values()).filter(s -> s.httpStatus == httpStatus).findFirst().orElse(null);
	}

}
