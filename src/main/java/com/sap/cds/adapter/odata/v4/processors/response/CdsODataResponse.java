/*
 * Holds what a processor hands back for rendering. The result constructors fill a status and a CDS
 * result, and optionally a paging link and the media type and filename of a stream. The error
 * constructor fills the status, a symbolic code, the error text and its target. Only messages can
 * be attached after construction, through setMessages.
 */
package com.sap.cds.adapter.odata.v4.processors.response;

import com.sap.cds.Result;
import com.sap.cds.adapter.odata.v4.query.NextLinkInfo;
import com.sap.cds.services.ErrorStatus;
import com.sap.cds.services.messages.MessageTarget;
import com.sap.cds.services.messages.Messages;

import org.apache.olingo.commons.api.http.HttpStatusCode;

/**
 * Carries the outcome of one OData request: a status code plus a CDS result, or an error body.
 */
public class CdsODataResponse {

	private Result responseBody;
	private String errorResponse;
	private MessageTarget errorTarget;
	/**
	 * Every constructor assigns statusCode, the longest one through this(...), so this default is
	 * overwritten on each path.
	 */
	private int statusCode = HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode();
	/**
	 * Only the error constructor sets this, so it stays null for result and status-only responses.
	 */
	private String code;
	private Messages messages;
	private NextLinkInfo nextLinkInfo;
	private String contentType;
	private String contentDispositionFilename;
	private String contentDispositionType;

	public CdsODataResponse(int responseCode, Result body) {
		this.statusCode = responseCode;
		this.responseBody = body;
	}

	/**
	 * A status-only response: the result, error text and symbolic code all stay null.
	 */
	public CdsODataResponse(int code) {
		this.statusCode = code;
	}

	/**
	 * A result with the paging link and the media type and content disposition of a stream.
	 */
	public CdsODataResponse(int responseCode, Result body, NextLinkInfo nextLinkInfo, String contentType,
			String contentDispositionFilename, String contentDispositionType) {
		// Delegating sets the status and result first, so only the extra metadata is assigned
		// here.
		this(responseCode, body);
		this.nextLinkInfo = nextLinkInfo;
		this.contentType = contentType;
		this.contentDispositionFilename = contentDispositionFilename;
		this.contentDispositionType = contentDispositionType;
	}

	public CdsODataResponse(ErrorStatus errorStatus, MessageTarget errorTarget, String body) {
		// The HTTP status and the symbolic code both come from getHttpStatus().
		this.statusCode = errorStatus.getHttpStatus();
		HttpStatusCode statusCodeObj = HttpStatusCode.fromStatusCode(errorStatus.getHttpStatus());
		// For example, 404 gives the constant name NOT_FOUND, while a status that HttpStatusCode
		// does not list falls back to its number written as text.
		this.code = statusCodeObj != null ? statusCodeObj.name() : String.valueOf(errorStatus.getHttpStatus());
		this.errorResponse = body;
		this.errorTarget = errorTarget;
	}

	public Result getResult() {
		return this.responseBody;
	}

	public int getStatusCode() {
		return this.statusCode;
	}

	public String getErrorResponse() {
		return this.errorResponse;
	}

	public MessageTarget getErrorTarget() {
		return this.errorTarget;
	}

	public String getCode() {
		return this.code;
	}

	public void setMessages(Messages messages) {
		this.messages = messages;
	}

	/**
	 * Returns null until setMessages has been called.
	 */
	public Messages getMessages() {
		return messages;
	}

	public NextLinkInfo getNextLinkInfo() {
		return nextLinkInfo;
	}

	public String getContentType() {
		return contentType;
	}

	public String getContentDispositionFilename() {
		return contentDispositionFilename;
	}

}
