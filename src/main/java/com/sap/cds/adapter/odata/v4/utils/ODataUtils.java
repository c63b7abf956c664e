package com.sap.cds.adapter.odata.v4.utils;

import com.sap.cds.adapter.odata.v4.CdsRequestGlobals;
import com.sap.cds.adapter.odata.v4.processors.response.CdsODataResponse;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.olingo.commons.api.ex.ODataErrorDetail;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.ODataServerError;
import org.apache.olingo.server.api.serializer.SerializerException;

/**
 * OData version negotiation, charsets and OData error responses of the adapter.
 */
public class ODataUtils {

	private ODataUtils() {
	}

	/**
	 * Resolves the OData version of the response from the request headers.
	 */
	public static String getODataVersion(ODataRequest request) {
		return getODataVersion(request.getHeader("OData-Version"), request.getHeader("OData-MaxVersion"));
	}

	/**
	 * With no headers the result is "4.01". OData-MaxVersion below "4.01" always gives "4.0",
	 * whatever OData-Version says. MaxVersion "4.01" with Version "4.0" gives "4.0", and with no
	 * Version it gives "4.01". A Version above MaxVersion gives MaxVersion. A lone OData-Version is
	 * echoed as given. Non-numeric header values make Double.parseDouble throw
	 * NumberFormatException.
	 */
	public static String getODataVersion(String odataVersion, String odataMaxVersion) {
		if (odataMaxVersion != null) {
			final double maxVer = Double.parseDouble(odataMaxVersion);
			if (maxVer >= 4.01) {
				if (odataVersion != null) {
					final double odataVer = Double.parseDouble(odataVersion);
					return odataVer <= maxVer ? odataVersion : odataMaxVersion;
				}
				return "4.01";
			}
			return "4.0";
		} else if (odataVersion != null) {
			return odataVersion;
		}
		return "4.01";
	}

	/**
	 * The charset parameter of the content type, UTF-8 when there is none.
	 */
	public static Charset getCharset(ContentType contentType) {
		String charset = contentType != null ? contentType.getParameter(ContentType.PARAMETER_CHARSET) : null;
		return charset != null ? Charset.forName(charset) : StandardCharsets.UTF_8;
	}

	/**
	 * The error response of the exception: its status, its message in the request's locale, its
	 * target and the messages of the current request.
	 */
	public static CdsODataResponse toErrorResponse(ServiceException e, CdsRequestGlobals globals) {
		RequestContext requestContext = RequestContext.getCurrent(globals.getRuntime());
		Locale locale = requestContext.getParameterInfo() != null ? requestContext.getParameterInfo().getLocale() : null;
		CdsODataResponse response = new CdsODataResponse(e.getErrorStatus(), e.getMessageTarget(),
				e.getLocalizedMessage(locale));
		response.setMessages(requestContext.getMessages());
		return response;
	}

	/**
	 * Set Error Response of OData.
	 *
	 * @param odata OData
	 * @param odataRequest ODataRequest
	 * @param odataResponse ODataResponse
	 * @param cdsResponse CdsODataResponse
	 * @param bindingParameter the binding parameter that message targets on "cqn" are relative to
	 * @param responseFormat ContentType
	 */
	public static void setODataErrorResponse(OData odata, ODataRequest odataRequest, ODataResponse odataResponse,
			CdsODataResponse cdsResponse, String bindingParameter, ContentType responseFormat) {
		// The error body mirrors the CDS response. Each message becomes a detail carrying its
		// numeric severity and, when present, its long text URL as instance annotations.
		ODataServerError serverError = new ODataServerError();
		serverError.setCode(cdsResponse.getCode());
		serverError.setStatusCode(cdsResponse.getStatusCode());
		serverError.setMessage(cdsResponse.getErrorResponse());
		serverError.setTarget(MessagesUtils.getTarget(bindingParameter, cdsResponse.getErrorTarget()));
		if (cdsResponse.getMessages() != null && cdsResponse.getMessages().stream().findAny().isPresent()) {
			serverError.setDetails(cdsResponse.getMessages().stream().map(m -> {
				final ODataErrorDetail errorDetail = new ODataErrorDetail();
				errorDetail.setCode(MessagesUtils.getMessageCode(m));
				errorDetail.setMessage(m.getMessage());
				errorDetail.setTarget(MessagesUtils.getTarget(bindingParameter, m.getTarget()));
				final Map<String, Object> additionalProperties = new HashMap<>();
				additionalProperties.put("@Common.numericSeverity", m.getSeverity().getNumericSeverity());
				if (m.getLongTextUrl() != null) {
					additionalProperties.put("@Common.longtextUrl", m.getLongTextUrl());
				}
				errorDetail.setAdditionalProperties(additionalProperties);
				return errorDetail;
			}).collect(Collectors.toList()));
		}

		// The status, the serialized error and the content type are all taken from the CDS response
		// and the requested format.
		String version = getODataVersion(odataRequest);
		try {
			odataResponse.setContent(odata.createSerializer(responseFormat, Arrays.asList(version))
					.error(serverError).getContent());
		} catch (SerializerException e) {
			throw new ErrorStatusException(CdsErrorStatuses.RESPONSE_SERIALIZATION_FAILED, e);
		}
		odataResponse.setStatusCode(cdsResponse.getStatusCode());
		odataResponse.setHeader("Content-Type", responseFormat.toContentTypeString());
		odataResponse.setHeader("OData-Version", version);
	}

}
