package com.sap.cds.adapter.odata.v4.metadata;

import org.apache.olingo.server.api.etag.ServiceMetadataETagSupport;

/** Gives the ETag of the metadata document; the service document has none. */
public class SimpleETagSupport implements ServiceMetadataETagSupport {

  private final String metadataETag;

  /** @param metadataETag the quoted ETag of the metadata document, or null for none */
  public SimpleETagSupport(String metadataETag) {
    this.metadataETag = metadataETag;
  }

  @Override
  public String getMetadataETag() {
    return metadataETag;
  }

  @Override
  public String getServiceDocumentETag() {
    return null;
  }
}
