/*
 * Creates the Olingo deserializer for a request body in the given content type. The deserializer
 * version comes from ODataProcessorHandler for this request. A missing content type and a creation
 * failure both become ServiceException, so callers handle one exception type.
 */
package com.sap.cds.adapter.odata.v4.utils;

import com.sap.cds.adapter.odata.v4.handlers.ODataProcessorHandler;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.ServiceException;

import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.deserializer.DeserializerException;
import org.apache.olingo.server.api.deserializer.ODataDeserializer;

public class DeserializerUtils {

  private DeserializerUtils() {}

  public static ODataDeserializer createDeserializer(
      OData odata,
      ODataRequest odataRequest,
      ContentType requestFormat,
      ServiceMetadata serviceMetadata) {
    // Without a content type, no deserializer can be chosen, so the request is rejected as a bad
    // request before Olingo is called.
    if (requestFormat == null) {
      throw new ServiceException(
          ErrorStatuses.BAD_REQUEST, "Missing 'Content-Type' header in request");
    }
    try {
      return odata.createDeserializer(
          requestFormat,
          serviceMetadata,
          ODataProcessorHandler.getODataSerializerVersion(odataRequest));
    } catch (DeserializerException e) {
      // The DeserializerException is wrapped as the cause rather than passed on as a checked
      // exception.
      throw new ServiceException(e);
    }
  }
}
