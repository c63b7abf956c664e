/*
 * Holds the outcome of handling one OData request: an HTTP status plus one kind of payload. The
 * payload is either a CDS Result, an error text with a target and a symbolic code, or
 * Olingo-shaped data: an entity collection, a single entity with its expand option, a property or
 * a property result. Each constructor fixes the status and the payload kind. Setters attach
 * messages, Olingo data and an ETag afterwards, and the getters hand them back unchanged.
 */
package com.sap.cds.adapter.odata.v4.processors.impl;

import com.sap.cds.Result;
import com.sap.cds.services.ErrorStatus;
import com.sap.cds.services.messages.MessageTarget;
import com.sap.cds.services.messages.Messages;

import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.http.HttpStatusCode;

public class CdsODataResponse {

	private Result responseBody;
	private String errorResponse;
	private MessageTarget errorTarget;
	private int statusCode = HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode();
	private String code;
	private Messages messages;
	private EntityCollection entityCollection;
	private EntityResult entityResult;
	private Property property;
	private String etagValue;
	private PropertyResult propertyResult;

	public CdsODataResponse(int responseCode, Result body) {
		this.statusCode = responseCode;
		this.responseBody = body;
	}

	/**
	 * Creates a status-only response: body, error text and code all stay null.
	 */
	public CdsODataResponse(int code) {
		this.statusCode = code;
	}

	/**
	 * The status comes from the HTTP status of errorStatus, but the symbolic code comes from
	 * errorStatus.getCode(). If that number matches an Olingo HttpStatusCode constant, its enum
	 * name is used (404 gives "NOT_FOUND"). Otherwise it is the plain decimal text (12345 gives
	 * "12345").
	 */
	public CdsODataResponse(ErrorStatus errorStatus, MessageTarget errorTarget, String body) {
		this.statusCode = errorStatus.getHttpStatus();
		HttpStatusCode statusCodeObj = HttpStatusCode.fromStatusCode(errorStatus.getCode());
		this.code = statusCodeObj != null ? statusCodeObj.name() : String.valueOf(errorStatus.getCode());
		this.errorResponse = body;
		this.errorTarget = errorTarget;
	}

	/**
	 * Uses the same naming rule as the ErrorStatus constructor, but applied to the status itself:
	 * 400 gives code "BAD_REQUEST", while an unlisted 499 gives "499". No error target is set.
	 */
	public CdsODataResponse(int statusCode, String body) {
		this.statusCode = statusCode;
		HttpStatusCode statusCodeObj = HttpStatusCode.fromStatusCode(statusCode);
		this.code = statusCodeObj != null ? statusCodeObj.name() : String.valueOf(statusCode);
		this.errorResponse = body;
	}

	public Result getResponseBody() {
		return this.responseBody;
	}

	public int getResponseCode() {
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

	public Messages getMessages() {
		return messages;
	}

	public void setEntityCollection(EntityCollection entityCollection) {
		this.entityCollection = entityCollection;
	}

	public EntityCollection getEntityCollection() {
		return this.entityCollection;
	}

	public void setEntityResult(EntityResult entityResult) {
		this.entityResult = entityResult;
	}

	public EntityResult getEntityResult() {
		return this.entityResult;
	}

	public void setProperty(Property property) {
		this.property = property;
	}

	public Property getProperty() {
		return this.property;
	}

	public void setETagValue(String etagValue) {
		this.etagValue = etagValue;
	}

	public String getEtagValue() {
		return this.etagValue;
	}

	public void setPropertyResult(PropertyResult propertyResult) {
		this.propertyResult = propertyResult;
	}

	public PropertyResult getPropertyResult() {
		return this.propertyResult;
	}

}
