/*
 * Declares the single-method contract that turns a CDS OData request, its request context and a
 * locale into a response; the static handler methods fill it as method references.
 */
package com.sap.cds.adapter.odata.v4;

import com.sap.cds.adapter.odata.v4.processors.api.CdsODataRequest;
import com.sap.cds.adapter.odata.v4.processors.impl.CdsODataResponse;
import com.sap.cds.services.request.RequestContext;

import java.util.Locale;

@FunctionalInterface
public interface CdsODataHandler {

	CdsODataResponse process(CdsODataRequest request, RequestContext context, Locale locale);

}
