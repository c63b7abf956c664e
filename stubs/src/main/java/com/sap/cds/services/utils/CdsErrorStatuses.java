// Stand-in for the service runtime, which cannot be had here: the runtime's named error statuses with their HTTP status and message text.
package com.sap.cds.services.utils;

import com.sap.cds.services.ErrorStatus;

public enum CdsErrorStatuses implements ErrorStatus {

	BATCH_TOO_MANY_REQUESTS(429, "The batch request contains more requests than allowed"),
	DESERIALIZER_FAILED(400, "Failed to read the request payload: {}"),
	ENTITY_INSTANCE_NOT_FOUND(404, "Entity '{}' with keys {} does not exist"),
	ENTITY_NOT_ACTIVE(400, "The entity is not an active entity"),
	ENTITY_NOT_DELTA_UPDATABLE(405, "Entity '{}' does not support delta updates"),
	ETAG_FAILED(412, "The ETag does not match: the entity was changed or does not exist"),
	ETAG_REQUIRED(428, "The request requires an If-Match or If-None-Match header"),
	FILTER_PARSING_FAILED(400, "Failed to parse the $filter expression: {}"),
	INLINE_COUNT_ON_TO_ONE_ASSOC(400, "$count is not possible on the to-one association '{}'"),
	INVALID_EXPAND_STAR(400, "$expand=* cannot be combined with further expand options"),
	INVALID_METADATA(500, "Invalid metadata at '{}'"),
	INVALID_PARAMETER(400, "Invalid parameter '{}' of '{}'"),
	INVALID_PARAMETERIZED_VIEW(400, "Invalid parameters of the parameterized view"),
	INVALID_PAYLOAD(400, "Invalid payload: {}"),
	INVALID_SUBSTRING(400, "Invalid arguments of the substring function"),
	INVALID_URI_RESOURCE(404, "The URI addresses no resource"),
	MISSING_CONTENT_TYPE(415, "The request has no Content-Type header"),
	MISSING_VALUE_FOR_COUNT(500, "The result has no value for the count"),
	RESPONSE_SERIALIZATION_FAILED(500, "Failed to write the response: {}"),
	SEARCH_PARSING_FAILED(400, "Failed to parse the $search expression"),
	SELECT_PARSING_FAILED(400, "Failed to parse the $select option"),
	SERIALIZER_FAILED(500, "Failed to serialize the response"),
	SERVICE_NOT_FOUND(404, "No service is served at path '{}'"),
	UNEXPECTED_EDM_TYPE(500, "Unexpected EDM type '{}'"),
	UNEXPECTED_PROPERTY_TYPE(500, "Unexpected type '{}' of property '{}'"),
	UNEXPECTED_URI_RESOURCE(400, "Unexpected URI resource '{}'"),
	UNIQUE_CONSTRAINT_VIOLATED(400, "An entity with the same key already exists"),
	UNSUPPORTED_ACTION_FUNCTION_RETURN_TYPE(500, "Unsupported return value of type '{}' of an action or function"),
	UNSUPPORTED_CONCAT_SYSTEMQUERY(400, "The system query option '{}' is not supported with concat"),
	UNSUPPORTED_CONTENT_TYPE(415, "Unsupported content type '{}'"),
	UNSUPPORTED_METHOD(501, "The method '{}' is not supported"),
	UNSUPPORTED_OPERATOR(501, "The operator '{}' is not supported"),
	VALUE_ACCESS_NOT_ALLOWED(400, "Access to the value of '{}' is not allowed"),
	VALUE_PARSING_FAILED(400, "Failed to parse the value: {}"),
	WRONG_BASE_EDM_TYPE(400, "The type '{}' has a wrong base type");

	private final int httpStatus;
	private final String description;

	CdsErrorStatuses(int httpStatus, String description) {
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

}
