package com.sap.cds.adapter.odata.v4.metadata;

import com.sap.cds.adapter.odata.v4.metadata.provider.LocalizingEdmxProviderWrapper;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.olingo.commons.api.edm.EdmException;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpHeader;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataLibraryException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.processor.DefaultProcessor;
import org.apache.olingo.server.api.processor.MetadataProcessor;
import org.apache.olingo.server.api.uri.UriInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the $metadata document. A service with an EDMX document gets that document, localized
 * for the request; otherwise, and for JSON, Olingo's DefaultProcessor writes it from the EDM. The
 * metadata ETag answers If-None-Match with 304.
 */
public class CustomMetadataProcessor implements MetadataProcessor {

	LocalizingEdmxProviderWrapper edmxProvider = null;
	String serviceName = null;
	OData odata = null;
	ServiceMetadata serviceMetadata = null;
	List<String> vocabularyAliases = Arrays.asList("UI", "Capabilities", "Core", "Common", "Measures", "Communication");

	final static Logger logger = LoggerFactory.getLogger(CustomMetadataProcessor.class);

	public CustomMetadataProcessor(LocalizingEdmxProviderWrapper edmxProvider, String serviceName) {
		this.edmxProvider = edmxProvider;
		this.serviceName = serviceName;
	}

	@Override
	public void init(OData odata, ServiceMetadata serviceMetadata) {
		this.odata = odata;
		this.serviceMetadata = serviceMetadata;

	}

	@Override
	public void readMetadata(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType responseFormat)
			throws ODataApplicationException, ODataLibraryException {

		try {
			byte[] edmx = this.edmxProvider.getEdmx(this.serviceName);
			if (edmx == null || !responseFormat.isCompatible(ContentType.APPLICATION_XML)) {
				// The document is written from the service metadata passed to init, which holds
				// the EDM and its ETag.
				DefaultProcessor defaultProcessor = new DefaultProcessor();
				defaultProcessor.init(this.odata, this.serviceMetadata);
				defaultProcessor.readMetadata(request, response, uriInfo, responseFormat);
				return;
			}
			// The localized EDMX document is written as it is, with the ETag made from its bytes.
			String eTag = this.serviceMetadata.getServiceMetadataETagSupport().getMetadataETag();
			if (eTag != null) {
				response.setHeader(HttpHeader.ETAG, eTag);
				if (this.odata.createETagHelper().checkReadPreconditions(eTag,
						request.getHeaders(HttpHeader.IF_MATCH), request.getHeaders(HttpHeader.IF_NONE_MATCH))) {
					response.setStatusCode(HttpStatusCode.NOT_MODIFIED.getStatusCode());
					return;
				}
			}
			response.setContent(new ByteArrayInputStream(edmx));
			response.setStatusCode(HttpStatusCode.OK.getStatusCode());
			response.setHeader(HttpHeader.CONTENT_TYPE, responseFormat.toContentTypeString());
		} catch (EdmException e) {
			// An EdmException is logged and answered as a server error.
			logger.error("Error in creating metadata", e);
			throw new ODataApplicationException("Error in creating metadata",
					HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ROOT, e);
		}
	}
}
