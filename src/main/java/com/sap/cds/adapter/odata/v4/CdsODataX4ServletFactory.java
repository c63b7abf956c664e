package com.sap.cds.adapter.odata.v4;

/** Creates the servlet of the "odata-x4" protocol at the configured OData X4 endpoint. */
public class CdsODataX4ServletFactory extends AbstractCdsODataServletFactory {

  public CdsODataX4ServletFactory() {
    super(
        "odata-x4",
        runtime -> runtime.getEnvironment().getCdsProperties().getOdataX4().getEndpoint(),
        CdsODataX4Servlet::new);
  }
}
