package com.sap.cds.adapter.odata.v4.metadata;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.adapter.odata.v4.ODataV4IndexContentProvider;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Optional;

import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpHeader;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataLibraryException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.etag.ServiceMetadataETagSupport;
import org.apache.olingo.server.api.processor.ServiceDocumentProcessor;
import org.apache.olingo.server.api.uri.UriInfo;

/**
 * Serves the service document as Olingo writes it from the EDM. In JSON, entity sets of entities
 * that the CDS model does not expose (draft shadows, text entities, auto-exposed entities) are
 * left out, by the same rule as the index page.
 */
public class CustomServiceDocumentProcessor implements ServiceDocumentProcessor {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final CdsRuntime runtime;
  private OData odata;
  private ServiceMetadata serviceMetadata;

  public CustomServiceDocumentProcessor(CdsRuntime runtime) {
    this.runtime = runtime;
  }

  @Override
  public void init(OData odata, ServiceMetadata serviceMetadata) {
    this.odata = odata;
    this.serviceMetadata = serviceMetadata;
  }

  @Override
  public void readServiceDocument(
      ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType responseFormat)
      throws ODataApplicationException, ODataLibraryException {
    ServiceMetadataETagSupport eTagSupport = serviceMetadata.getServiceMetadataETagSupport();
    String eTag = eTagSupport == null ? null : eTagSupport.getServiceDocumentETag();
    if (eTag != null) {
      response.setHeader(HttpHeader.ETAG, eTag);
      if (odata
          .createETagHelper()
          .checkReadPreconditions(
              eTag,
              request.getHeaders(HttpHeader.IF_MATCH),
              request.getHeaders(HttpHeader.IF_NONE_MATCH))) {
        response.setStatusCode(HttpStatusCode.NOT_MODIFIED.getStatusCode());
        return;
      }
    }
    InputStream content =
        odata
            .createSerializer(responseFormat)
            .serviceDocument(serviceMetadata, request.getRawBaseUri())
            .getContent();
    if (responseFormat.isCompatible(ContentType.APPLICATION_JSON)) {
      content = withExposedEntitySetsOnly(content);
    }
    response.setContent(content);
    response.setStatusCode(HttpStatusCode.OK.getStatusCode());
    response.setHeader(HttpHeader.CONTENT_TYPE, responseFormat.toContentTypeString());
  }

  private InputStream withExposedEntitySetsOnly(InputStream content)
      throws ODataApplicationException {
    try {
      JsonNode document = MAPPER.readTree(content);
      JsonNode value = document.get("value");
      if (value instanceof ArrayNode) {
        Iterator<JsonNode> items = value.iterator();
        while (items.hasNext()) {
          JsonNode item = items.next();
          // Entries without a kind are entity sets.
          String kind = item.has("kind") ? item.get("kind").asText() : "EntitySet";
          if ("EntitySet".equals(kind) && !isExposed(item.get("name").asText())) {
            items.remove();
          }
        }
      }
      return new ByteArrayInputStream(MAPPER.writeValueAsBytes(document));
    } catch (IOException e) {
      throw new ODataApplicationException(
          e.getMessage(),
          HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(),
          java.util.Locale.ROOT,
          e);
    }
  }

  /** Entity sets whose entity type has no CDS entity of the same name are kept. */
  private boolean isExposed(String entitySetName) {
    EdmEntitySet entitySet =
        serviceMetadata.getEdm().getEntityContainer().getEntitySet(entitySetName);
    if (entitySet == null) {
      return true;
    }
    String entityName =
        entitySet.getEntityType().getFullQualifiedName().getFullQualifiedNameAsString();
    Optional<CdsEntity> entity = RequestContext.getCurrent(runtime).getModel().findEntity(entityName);
    return entity.map(ODataV4IndexContentProvider::isExposedEntity).orElse(true);
  }
}
