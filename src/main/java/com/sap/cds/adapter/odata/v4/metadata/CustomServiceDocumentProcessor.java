/*
 * Olingo calls init with its OData instance and the service metadata, then readServiceDocument
 * serializes the service document from that metadata in the negotiated format and answers 200 with
 * the matching content type.
 */
package com.sap.cds.adapter.odata.v4.metadata;

import com.sap.cds.services.runtime.CdsRuntime;

import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpHeader;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataLibraryException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.processor.ServiceDocumentProcessor;
import org.apache.olingo.server.api.uri.UriInfo;

/**
 * Serves the service document as Olingo writes it from the EDM.
 */
public class CustomServiceDocumentProcessor implements ServiceDocumentProcessor {

  private OData odata;
  private ServiceMetadata serviceMetadata;

  /**
   * The runtime is not kept; the processor needs only what init supplies.
   */
  public CustomServiceDocumentProcessor(CdsRuntime runtime) {
  }

  @Override
  public void init(OData odata, ServiceMetadata serviceMetadata) {
    this.odata = odata;
    this.serviceMetadata = serviceMetadata;
  }

  @Override
  public void readServiceDocument(
      ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType responseFormat)
      throws ODataLibraryException {
    // Needs init to have run first, since odata and serviceMetadata are null before it. The
    // request's raw base URI is handed to the serializer as the base of the written document.
    response.setContent(
        odata
            .createSerializer(responseFormat)
            .serviceDocument(serviceMetadata, request.getRawBaseUri())
            .getContent());
    response.setStatusCode(HttpStatusCode.OK.getStatusCode());
    response.setHeader(HttpHeader.CONTENT_TYPE, responseFormat.toContentTypeString());
  }
}
