package com.sap.cds.adapter.odata.v4;

import com.sap.cds.adapter.edmx.EdmxProvider;
import com.sap.cds.adapter.odata.v4.utils.mapper.EdmxFlavourMapper.EdmxFlavour;
import com.sap.cds.services.runtime.CdsRuntime;

/** Serves the "odata-v4" protocol with the V4 flavour, which flattens structures and keys. */
class CdsODataV4Servlet extends AbstractCdsODataServlet {

  private static final long serialVersionUID = 1L;

  CdsODataV4Servlet(CdsRuntime runtime, String adapterBasePath) {
    super(
        runtime,
        adapterBasePath,
        EdmxFlavour.V4,
        "odata-v4",
        () -> runtime.getProvider(EdmxProvider.class));
  }
}
