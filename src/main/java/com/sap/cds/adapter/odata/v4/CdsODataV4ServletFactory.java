package com.sap.cds.adapter.odata.v4;

/** Creates the servlet of the "odata-v4" protocol at the configured OData V4 endpoint. */
public class CdsODataV4ServletFactory extends AbstractCdsODataServletFactory {

  public CdsODataV4ServletFactory() {
    super(
        "odata-v4",
        runtime -> runtime.getEnvironment().getCdsProperties().getOdataV4().getEndpoint(),
        CdsODataV4Servlet::new);
  }
}
