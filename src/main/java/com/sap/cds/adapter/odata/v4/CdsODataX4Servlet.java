package com.sap.cds.adapter.odata.v4;

import com.sap.cds.adapter.edmx.EdmxProvider;
import com.sap.cds.adapter.odata.v4.utils.mapper.EdmxFlavourMapper.EdmxFlavour;
import com.sap.cds.services.runtime.CdsRuntime;

/** Serves the "odata-x4" protocol with the X4 flavour, which keeps structures as complex types. */
class CdsODataX4Servlet extends AbstractCdsODataServlet {

  private static final long serialVersionUID = 1L;

  CdsODataX4Servlet(CdsRuntime runtime, String adapterBasePath) {
    super(
        runtime,
        adapterBasePath,
        EdmxFlavour.X4,
        "odata-x4",
        () -> runtime.getProvider(EdmxProvider.class));
  }
}
