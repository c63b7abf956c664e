/*
 * Turns the results of CDS request processing into OData V4 response bodies, one Olingo processor
 * callback per target shape: entity, entity collection, complex, complex collection, primitive,
 * primitive $value and primitive collection. Each callback passes a lambda to processRequest. The
 * lambda reads the CdsResponse, builds a Jackson-based serializer from options (context URL,
 * $select, $expand, $count), wraps it in an ODataContent and hands it to setODataResponse. The
 * body is written only when the content's write method is called. All three content classes send
 * their writing through serialize. For stream reads, a change set is opened before processRequest
 * and carried into the content that later copies the stream.
 */
package com.sap.cds.adapter.odata.v4.processors;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.sap.cds.Result;
import com.sap.cds.Row;
import com.sap.cds.adapter.odata.v4.CdsRequestGlobals;
import com.sap.cds.adapter.odata.v4.processors.response.ResultSetProcessor;
import com.sap.cds.adapter.odata.v4.query.NextLinkInfo;
import com.sap.cds.adapter.odata.v4.serializer.json.Apply2Json;
import com.sap.cds.adapter.odata.v4.serializer.json.Apply2JsonBuilder;
import com.sap.cds.adapter.odata.v4.serializer.json.Complex2Json;
import com.sap.cds.adapter.odata.v4.serializer.json.Complex2JsonBuilder;
import com.sap.cds.adapter.odata.v4.serializer.json.ComplexCollection2Json;
import com.sap.cds.adapter.odata.v4.serializer.json.ComplexCollection2JsonBuilder;
import com.sap.cds.adapter.odata.v4.serializer.json.Entity2Json;
import com.sap.cds.adapter.odata.v4.serializer.json.Entity2JsonBuilder;
import com.sap.cds.adapter.odata.v4.serializer.json.EntityCollection2Json;
import com.sap.cds.adapter.odata.v4.serializer.json.EntityCollection2JsonBuilder;
import com.sap.cds.adapter.odata.v4.serializer.json.Primitive2Json;
import com.sap.cds.adapter.odata.v4.serializer.json.Primitive2JsonBuilder;
import com.sap.cds.adapter.odata.v4.serializer.json.StructTypeHelper;
import com.sap.cds.adapter.odata.v4.serializer.json.api.Data2Json;
import com.sap.cds.adapter.odata.v4.serializer.json.api.PropertyInfo;
import com.sap.cds.adapter.odata.v4.serializer.json.options.Apply2JsonOptions;
import com.sap.cds.adapter.odata.v4.serializer.json.options.Primitive2JsonOptions;
import com.sap.cds.adapter.odata.v4.serializer.json.options.Struct2JsonOptions;
import com.sap.cds.adapter.odata.v4.serializer.json.options.StructCollection2JsonOptions;
import com.sap.cds.adapter.odata.v4.utils.ChangeSetContextAwareInputStream;
import com.sap.cds.adapter.odata.v4.utils.ETagHelper;
import com.sap.cds.adapter.odata.v4.utils.EdmUtils;
import com.sap.cds.adapter.odata.v4.utils.ODataUtils;
import com.sap.cds.services.changeset.ChangeSetContextSPI;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URI;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.ReaderInputStream;
import org.apache.olingo.commons.api.data.ContextURL;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmStructuredType;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpMethod;
import org.apache.olingo.server.api.ODataContent;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.prefer.Preferences;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceKind;
import org.apache.olingo.server.api.uri.UriResourceNavigation;
import org.apache.olingo.server.api.uri.UriResourcePartTyped;
import org.apache.olingo.server.api.uri.queryoption.ExpandOption;
import org.apache.olingo.server.core.deserializer.helper.ExpandTreeBuilderImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OData processor using fast jackson json serializer.
 */
@SuppressWarnings("unchecked")
public class FastODataProcessor extends AbstractODataProcessor {

  private static final Logger logger = LoggerFactory.getLogger(FastODataProcessor.class);

  public FastODataProcessor(CdsRequestGlobals globals) {
    super(globals);
    // The flag is read only for the debug message below; isBuffered is inherited from the
    // superclass.
    boolean fastSerializer = globals.getRuntime().getEnvironment().getCdsProperties()
            .getOdataV4().getSerializer().isEnabled();
    logger.debug("Fast OData v4 JSON serializer = " + fastSerializer + ", buffered mode = " + isBuffered);
  }

  @Override
  public void processEntity(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
      ContentType requestFormat, ContentType contentType) {

    processRequest(odataRequest, odataResponse, uriInfo, requestFormat, (cdsRequest, cdsResponse) -> {

      ODataContent odataContent = null;

      // Only the first row is used. If the result is empty, no Location or ETag header is set and
      // setODataResponse receives null content.
      Row row = cdsResponse.getResult().first().orElse(null);
      if (row != null) {
        String locationPrefixTmp = null;
        boolean calculateKey = false;
        // A Location prefix is built only for non-GET requests whose last path segment is itself
        // the last entity resource, such as a POST or PATCH addressing an entity directly.
        if (odataRequest.getMethod() != HttpMethod.GET && cdsRequest.getLastResource() == cdsRequest.getLastEntityResource(true)) {
          locationPrefixTmp = odataRequest.getRawBaseUri() + odataRequest.getRawODataPath();
          UriResource lastResource = cdsRequest.getLastResource();
          // The key must be appended when the URL has no key predicate yet and targets an entity
          // set or a collection navigation. For example, POST .../Books gets the created key
          // appended, while PATCH .../Books(1) already ends with ")" and is used as is.
          calculateKey = !locationPrefixTmp.endsWith(")") && (
              (lastResource.getKind() == UriResourceKind.entitySet) ||
                  (lastResource.getKind() == UriResourceKind.navigationProperty && ((UriResourceNavigation) lastResource).getProperty().isCollection()));
        }

        final String locationPrefix = locationPrefixTmp;

        EdmEntityType entityType = (EdmEntityType) cdsRequest.getResponseType();

        // A full body is written only for status codes below 204 (for example 200 or 201) without
        // Prefer return=minimal. Otherwise, for example for 204, only the Location header carries
        // the entity id.
        if ((cdsResponse.getStatusCode() < 204) && (cdsRequest.getReturnPreference() != Preferences.Return.MINIMAL)) {

          // Without an explicit $expand, the expand tree is derived from what the row actually
          // contains, so nested data present in the result is still serialized.
          ExpandOption expand = uriInfo.getExpandOption() != null ? uriInfo.getExpandOption() :
              EdmUtils.createExpand(entityType, row);

          ContextURL contextUrl = getContextUrl(cdsRequest, false, uriInfo.getSelectOption(), expand);

          Struct2JsonOptions options = Struct2JsonOptions.with(contentType, ODataUtils.getODataVersion(odataRequest), globals)
              .contextURL(contextUrl).select(uriInfo.getSelectOption()).expand(expand).autoExpand(true).build();

          Entity2Json entity2Json = Entity2JsonBuilder.createRoot(options, entityType, contentType);
          // The key predicate is computed from the row only when calculateKey is set; otherwise
          // null is passed and the prefix alone is used.
          setLocationHeader(odataResponse, locationPrefix, calculateKey ? (String) entity2Json.keyPredicate().apply(row) : null);
          odataContent = new JsonRowODataContent(entity2Json, row);

        } else {
          setLocationHeader(odataResponse, locationPrefix, ResultSetProcessor.getEntityId(entityType, row));
        }

        // The ETag header is set in both branches, so minimal responses still carry it.
        String eTag = ETagHelper.getEtagValue(globals, entityType, row);
        if (eTag != null) {
          odataResponse.setHeader("ETag", eTag);
        }
      }
      // Also reached with null content when there is no row or the body is suppressed.
      setODataResponse(cdsRequest, cdsResponse, odataResponse, odataContent, contentType);
    });
  }

  @Override
  public void processEntities(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
      ContentType requestFormat, ContentType contentType) {

    processRequest(odataRequest, odataResponse, uriInfo, requestFormat, (cdsRequest, cdsResponse) -> {

      Result result = cdsResponse.getResult();

      // Stays null when the response has no paging info, so no next link is emitted.
      URI nextLink = null;
      NextLinkInfo nextLinkInfo = cdsResponse.getNextLinkInfo();
      if (nextLinkInfo != null) {
        nextLink = nextLinkInfo.getNextLink(odataRequest);
      }

      EdmEntityType entityType = (EdmEntityType) cdsRequest.getResponseType();
      ExpandOption expand = uriInfo.getExpandOption() != null ? uriInfo.getExpandOption() :
          // default response format for actions and functions is with $expand=*
          isActionOrFunction(cdsRequest) ? EdmUtils.createExpand(entityType, result) :
            // default expand is not a star and requires explicit $expand option
            ExpandTreeBuilderImpl.create().build();

      ContextURL contextUrl = getContextUrl(cdsRequest, true, uriInfo.getSelectOption(), expand);
      ODataContent odataContent;
      // $apply results have a dynamic shape, so they get a serializer that is given neither the
      // entity type nor $select or $expand.
      if (uriInfo.getApplyOption() != null) {
        Apply2JsonOptions options = Apply2JsonOptions.with(contentType, ODataUtils.getODataVersion(odataRequest), globals)
            .contextURL(contextUrl).count(uriInfo.getCountOption()).build();
        // The inline count from the result feeds the @count annotation when $count is requested.
        Apply2Json dynamic2Json = Apply2JsonBuilder.create(options, nextLink, result.inlineCount());
        odataContent = new JsonResultODataContent(dynamic2Json, result);
      } else {
        StructCollection2JsonOptions options = StructCollection2JsonOptions.with(contentType, ODataUtils.getODataVersion(odataRequest), globals)
            .contextURL(contextUrl).select(uriInfo.getSelectOption()).expand(expand).count(uriInfo.getCountOption()).autoExpand(true).build();
        EntityCollection2Json entities2Json = EntityCollection2JsonBuilder
            .createRoot(options, entityType, contentType, nextLink, result.inlineCount());

        odataContent = new JsonResultODataContent(entities2Json, result);
      }

      setODataResponse(cdsRequest, cdsResponse, odataResponse, odataContent, contentType);
    });
  }

  @Override
  public void processSingleComplex(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
      ContentType requestFormat, ContentType responseFormat) {

    processRequest(odataRequest, odataResponse, uriInfo, requestFormat, (cdsRequest, cdsResponse) -> {

      ODataContent odataContent = null;
      // With return=minimal no content is built, and single() is never called, so the result may
      // then hold any number of rows.
      if (cdsRequest.getReturnPreference() != Preferences.Return.MINIMAL) {

        // The complex value is expected as exactly one row.
        Row row = cdsResponse.getResult().single();

        EdmStructuredType complexType = (EdmStructuredType) cdsRequest.getResponseType();

        ExpandOption expand = uriInfo.getExpandOption() != null ? uriInfo.getExpandOption() :
            EdmUtils.createExpand(complexType, row);

        ContextURL contextUrl = getContextUrl(cdsRequest, false, uriInfo.getSelectOption(), expand);
        Struct2JsonOptions options = Struct2JsonOptions.with(responseFormat, ODataUtils.getODataVersion(odataRequest), globals)
            .contextURL(contextUrl).select(uriInfo.getSelectOption()).expand(expand).build();

        Complex2Json complex2Json = Complex2JsonBuilder.createRoot(options, complexType, responseFormat);
        odataContent = new JsonRowODataContent(complex2Json, row);
      }

      setODataResponse(cdsRequest, cdsResponse, odataResponse, odataContent, responseFormat);
    });
  }

  @Override
  public void processCollectionComplex(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
      ContentType requestFormat, ContentType contentType) {

    processRequest(odataRequest, odataResponse, uriInfo, requestFormat, (cdsRequest, cdsResponse) -> {
      ODataContent odataContent = null;
      Result result = cdsResponse.getResult();

      EdmStructuredType complexType = (EdmStructuredType) cdsRequest.getResponseType();
      ExpandOption expand = uriInfo.getExpandOption() != null ? uriInfo.getExpandOption() :
          // default response format for actions and functions is with $expand=*
          isActionOrFunction(cdsRequest) ? EdmUtils.createExpand(complexType, result) :
            // default expand is not a star and requires explicit $expand option
            ExpandTreeBuilderImpl.create().build();

      // The context URL is computed even when the body is suppressed.
      ContextURL contextURL = getContextUrl(cdsRequest, true, uriInfo.getSelectOption(), expand);
      if (cdsRequest.getReturnPreference() != Preferences.Return.MINIMAL) {

        PropertyInfo complexPropertyInfo = StructTypeHelper.getPropertyInfo(cdsRequest);

        URI nextLink = null;
        NextLinkInfo nextLinkInfo = cdsResponse.getNextLinkInfo();
        if (nextLinkInfo != null) {
          nextLink = nextLinkInfo.getNextLink(odataRequest);
        }
        StructCollection2JsonOptions options = StructCollection2JsonOptions.with(contentType, ODataUtils.getODataVersion(odataRequest), globals)
            .contextURL(contextURL).select(uriInfo.getSelectOption()).expand(expand).count(uriInfo.getCountOption()).build();

        ComplexCollection2Json complex2Json = ComplexCollection2JsonBuilder.createRoot(options, complexType, contentType, nextLink, result.inlineCount());

        // The last typed segment decides where the list lives. For a complex collection property,
        // the result is one row holding the list under the property name. Otherwise each result
        // row is one element of the collection.
        UriResource resource = cdsRequest.getLastTypedResource();
        List<?> payload;
        if (resource.getKind().equals(UriResourceKind.complexProperty)) {
          Row row = result.single();
          payload = (List<?>) row.get(complexPropertyInfo.getName());
        } else {
          payload = result.list();
        }
        odataContent = new JsonResultODataContent(complex2Json, payload);
      }

      setODataResponse(cdsRequest, cdsResponse, odataResponse, odataContent, contentType);
    });
  }

  @Override
  public void processSinglePrimitive(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
      ContentType requestFormat, ContentType responseFormat) {

    // For stream reads, the change set is opened before processRequest so that it is already open
    // when the stream is copied in the content's write method after the lambda returns. The
    // tracker flag records that a change set is left open.
    boolean isStream = isGetStreamContext(odataRequest, uriInfo, requestFormat);
    ChangeSetContextSPI changeSetContext;
    if (isStream) {
      changeSetContext = ChangeSetContextSPI.open();
      globals.getUnclosedChangeSetTracker().set(true);
    } else {
      changeSetContext = null;
    }

    processRequest(odataRequest, odataResponse, uriInfo, requestFormat, (cdsRequest, cdsResponse) -> {
      Row row = cdsResponse.getResult().single();

      ContentType contentType;
      // A content type set by the handler, such as a media type like "image/png", overrides the
      // negotiated response format.
      if (!StringUtils.isEmpty(cdsResponse.getContentType())) {
        contentType = ContentType.create(cdsResponse.getContentType());
      } else {
        contentType = responseFormat;
      }

      ODataContent odataContent = null;
      ContextURL contextURL = getContextUrl(cdsRequest, false, null, null);
      PropertyInfo property = StructTypeHelper.getPropertyInfo(cdsRequest);
      // Stream reads write the raw value instead of a JSON wrapper. A null value or return=minimal
      // leaves the content null.
      if (isStream) {
        Data2Json<Map<String, Object>> primitive = StructTypeHelper.createPrimitive(property);
        Object value = primitive.getValue(row);

        if (value != null && cdsRequest.getReturnPreference() != Preferences.Return.MINIMAL) {
          // if the stream is null, no content is written
          odataContent = new PrimitiveValueODataContent(value, contentType, changeSetContext);
        }
      } else {

        Primitive2JsonOptions options = Primitive2JsonOptions.with(contentType, ODataUtils.getODataVersion(odataRequest), globals)
            .contextURL(contextURL).build();

        Primitive2Json primitive2Json = Primitive2JsonBuilder.create(options, property, contentType);
        odataContent = new JsonRowODataContent(primitive2Json, row);

      }

      // Sets the Content-Disposition header only when the handler supplied a filename.
      setContentDispositionHeaderIfNotNull(odataResponse, cdsResponse.getContentDispositionFilename());
      setODataResponse(cdsRequest, cdsResponse, odataResponse, odataContent, contentType);
    });
  }

  @Override
  public void processSinglePrimitiveValue(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
      ContentType requestFormat, ContentType responseFormat) {
    processRequest(odataRequest, odataResponse, uriInfo, requestFormat, (cdsRequest, cdsResponse) -> {
      // $value on a stream property is rejected, and the error names the offending segment.
      if (isValueRequestOnStreamProperty(cdsRequest)) {
        UriResourcePartTyped lastTypedResource = cdsRequest.getLastTypedResource();
        throw new ErrorStatusException(CdsErrorStatuses.VALUE_ACCESS_NOT_ALLOWED, lastTypedResource.getSegmentValue());
      }
      ODataContent odataContent = null;

      Row row = cdsResponse.getResult().single();
      PropertyInfo propertyInfo = StructTypeHelper.getPropertyInfo(cdsRequest);
      Data2Json<Map<String, Object>> primitive = StructTypeHelper.createPrimitive(propertyInfo);
      Object value = primitive.getValue(row);
      if (value != null && cdsRequest.getReturnPreference() != Preferences.Return.MINIMAL) {
        // No change set is opened on this path, so the content gets null for it.
        odataContent = new PrimitiveValueODataContent(value, responseFormat, null);
      }
      setODataResponse(cdsRequest, cdsResponse, odataResponse, odataContent, responseFormat);
    });
  }

  @Override
  public void processCollectionPrimitive(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
      ContentType requestFormat, ContentType responseFormat) {

    processRequest(odataRequest, odataResponse, uriInfo, requestFormat, (cdsRequest, cdsResponse) -> {
      ODataContent odataContent = null;
      if (cdsRequest.getReturnPreference() != Preferences.Return.MINIMAL) {

        // The whole primitive collection is read from one row; Primitive2Json extracts and writes
        // it.
        Row row = cdsResponse.getResult().single();

        ContextURL contextURL = getContextUrl(cdsRequest, true, null, null);

        PropertyInfo property = StructTypeHelper.getPropertyInfo(cdsRequest);
        Primitive2JsonOptions options = Primitive2JsonOptions.with(responseFormat, ODataUtils.getODataVersion(odataRequest), globals)
            .contextURL(contextURL).build();
        Primitive2Json primitive2Json = Primitive2JsonBuilder.create(options, property, responseFormat);

        odataContent = new JsonRowODataContent(primitive2Json, row);
      }

      setContentDispositionHeaderIfNotNull(odataResponse, cdsResponse.getContentDispositionFilename());
      setODataResponse(cdsRequest, cdsResponse, odataResponse, odataContent, responseFormat);
    });
  }

  /**
   * Runs a body writer. Any exception is logged and the error text is written into the output
   * instead of being rethrown, so the body ends with that text after whatever was already written.
   * Only when writing the text itself fails is SERIALIZER_FAILED thrown.
   */
  private static void serialize(Executable exec, OutputStream out) {
    try {
      exec.execute();
    } catch (Exception t) {
      final String message = "ERROR: Failed to serialize payload ";
      logger.error(message, t);
      try {
        out.write(message.getBytes(StandardCharsets.UTF_8));
      } catch (IOException e) {
        throw new ErrorStatusException(CdsErrorStatuses.SERIALIZER_FAILED);
      }
    }
  }

  /**
   * Lets the writer lambdas throw IOException, which a plain Runnable could not.
   */
  private interface Executable {
    void execute() throws IOException;
  }

  /**
   * JSON result set writer.
   */
  private static final class JsonResultODataContent implements ODataContent {
    /**
     * Typed for map rows, yet it is also given a raw list, for example the complex collection
     * payload, which the unchecked suppression on the class allows.
     */
    final Data2Json<Iterable<Map<String, Object>>> serializer;

    /**
     * Either a CDS Result or a plain List taken from a row.
     */
    final Iterable<?> result;

    JsonResultODataContent(Data2Json<Iterable<Map<String, Object>>> serializer,
        Iterable<?> result) {
      this.serializer = serializer;
      this.result = result;
    }

    /**
     * Adapts channel-based writing to the stream-based write below.
     */
    public void write(WritableByteChannel channel) {
      write(Channels.newOutputStream(channel));
    }

    @Override
    public void write(OutputStream o) {
      // Try-with-resources closes the generator and flushes buffered JSON. With Jackson defaults
      // this also closes the target stream. An IOException from creating or closing the generator
      // becomes SERIALIZER_FAILED.
      try (JsonGenerator json = new JsonFactory().createGenerator(o)) {
        serialize(() -> serializer.toJson(result, json), o);
      } catch (IOException t) {
        throw new ErrorStatusException(CdsErrorStatuses.SERIALIZER_FAILED);
      }
    }
  }

  /**
   * JSON result row writer.
   */
  private static final class JsonRowODataContent implements ODataContent {
    /**
     * Writes one row, as an entity, a complex value or a primitive property, depending on the
     * serializer given.
     */
    final Data2Json<Map<String, Object>> serializer;

    final Row row;

    JsonRowODataContent(Data2Json<Map<String, Object>> serializer, Row row) {
      this.serializer = serializer;
      this.row = row;
    }

    /**
     * Adapts channel-based writing to the stream-based write below.
     */
    public void write(WritableByteChannel channel) {
      write(Channels.newOutputStream(channel));
    }

    @Override
    public void write(OutputStream outputStream) {
      // Same lifecycle as the result writer: the generator is closed, and thereby flushed, after
      // serialize returns, even if serialize caught an error.
      try (JsonGenerator json = new JsonFactory().createGenerator(outputStream)) {
        serialize(() -> serializer.toJson(row, json), outputStream);

      } catch (IOException e) {
        throw new ErrorStatusException(CdsErrorStatuses.SERIALIZER_FAILED);
      }
    }
  }

  /**
   * A writer for primitive value producing a stream.
   */
  private final class PrimitiveValueODataContent implements ODataContent {

    /**
     * The raw property value. It may be a Reader, an InputStream, a byte array or any other
     * object.
     */
    private final Object value;

    private final ContentType contentType;

    /**
     * Null when no change set was opened, as on the $value path.
     */
    private final ChangeSetContextSPI changeSetContext;

    PrimitiveValueODataContent(Object value, ContentType contentType, ChangeSetContextSPI changeSetContext) {
      this.value = value;
      this.contentType = contentType;
      this.changeSetContext = changeSetContext;
    }

    /**
     * Adapts channel-based writing to the stream-based write below.
     */
    public void write(WritableByteChannel channel) {
      write(Channels.newOutputStream(channel));
    }

    @Override
    public void write(OutputStream outputStream) {
      InputStream is = null;
      // Reader and InputStream values are wrapped together with the change set context and the
      // unclosed tracker. A Reader is first turned into bytes using the charset of the content
      // type. Byte arrays are copied as they are. Any other value is written as its string form,
      // so an Integer 42 becomes the two bytes "42" in that charset.
      if (value instanceof Reader) {
        is = new ChangeSetContextAwareInputStream(new ReaderInputStream((Reader) value, ODataUtils.getCharset(contentType)),
                changeSetContext, globals.getUnclosedChangeSetTracker());
      } else if (value instanceof InputStream) {
        is = new ChangeSetContextAwareInputStream((InputStream) value, changeSetContext, globals.getUnclosedChangeSetTracker());
      } else if (value instanceof byte[]) {
        is = new ByteArrayInputStream((byte[]) value);
      } else {
        is = new ByteArrayInputStream(String.valueOf(value).getBytes(ODataUtils.getCharset(contentType)));
      }

      // Closing input after the copy also closes the change set aware wrapper, even when the copy
      // failed inside serialize.
      try (InputStream input = is) {
        serialize(() -> IOUtils.copy(input, outputStream), outputStream);
      } catch (IOException t) {
        throw new ErrorStatusException(CdsErrorStatuses.SERIALIZER_FAILED);
      }
    }
  }
}
