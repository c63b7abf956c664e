package com.sap.cds.adapter.odata.v4.processors.request;

import com.sap.cds.adapter.odata.v4.CdsRequestGlobals;
import com.sap.cds.adapter.odata.v4.utils.ODataUtils;
import com.sap.cds.adapter.odata.v4.utils.TypeConverterUtils;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.olingo.commons.api.data.Delta;
import org.apache.olingo.commons.api.data.Parameter;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmFunction;
import org.apache.olingo.commons.api.edm.EdmParameter;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.deserializer.DeserializerException;
import org.apache.olingo.server.api.deserializer.DeserializerResult;
import org.apache.olingo.server.api.deserializer.FixedFormatDeserializer;
import org.apache.olingo.server.api.deserializer.ODataDeserializer;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriParameter;
import org.apache.olingo.server.api.uri.UriResourceAction;
import org.apache.olingo.server.api.uri.UriResourceFunction;
import org.apache.olingo.server.api.uri.UriResourcePartTyped;
import org.apache.olingo.server.api.uri.queryoption.AliasQueryOption;

/**
 *  The experience of extracting data from the body is not unified - this class aims to be a point of gathering and
 *  handling all such cases in a type-safe manner. All returns are in form of a {@link Map} with the key
 *  being the {@link EdmProperty} name or the parameter names (for functions and actions).
 */
public class RequestBodyExtractor {

  /** Shared set of services, metadata and operation result that serve as context for the current request */
  private final CdsRequestGlobals globals;
  /** Original OData requrest */
  private final ODataRequest odataRequest;
  /** Determines request format */
  private final ContentType requestFormat;
  /** Converts deserialized OLINGO structures into maps and values */
  private final PayloadProcessor payloadProcessor;

  /**
   * Constructor parametrizing the class for extraction from the specified source.
   *
   * @param globals context of the current request
   * @param odataRequest the request whose body is extracted
   * @param requestFormat content type of the request
   */
  public RequestBodyExtractor(CdsRequestGlobals globals, ODataRequest odataRequest, ContentType requestFormat) {
    this.globals = globals;
    this.odataRequest = odataRequest;
    this.requestFormat = requestFormat;
    this.payloadProcessor = new PayloadProcessor(globals);
  }

  /**
   * Construct a Map based on interpretation of Edm Property.
   *
   * @param edmProperty reference to the element that will be put into body under
   * @param resource defines the type of the body (if resource is a collection the map will have empty ArrayList as it's value)
   * @return resulting data in form of a Map object
   */
  public Map<String, Object> extractBodyFromProperty(Optional<EdmProperty> edmProperty, UriResourcePartTyped resource) {
    if(edmProperty.isPresent()) {
      Map<String, Object> bodyMap = new HashMap<>();
      String name = edmProperty.get().getName();
      // The property name is always present as a key. A collection resource gets an empty list,
      // and a single value gets null.
      if(resource.isCollection()){
        bodyMap.put(name, new ArrayList<>());
      } else {
        bodyMap.put(name, null);
      }
      return bodyMap;
    } else throw new ErrorStatusException(CdsErrorStatuses.UNEXPECTED_URI_RESOURCE, resource.getKind());
  }

  /**
   * Construct a Map containing function parameters as fields.
   *
   * @param resource relevant {@link UriResourcePartTyped} object containing information on Function
   * @return resulting function parameters in form of a map, with {@link String} name and parsed values
   */
  public Map<String, Object> extractBodyFromFunctionParameters(UriResourcePartTyped resource, UriInfo uriInfo) {
    Map<String, Object> bodyMap = new HashMap<>();
    EdmFunction function = ((UriResourceFunction) resource).getFunction();

    for (UriParameter uriParameter : ((UriResourceFunction) resource).getParameters()) {
      EdmParameter edmParameter = function.getParameter(uriParameter.getName());
      // A parameter passed as an alias, such as name=@p, takes its text from the matching alias
      // query option. If no alias with that name is defined, the text is null, and the parameter
      // is stored with a null value instead of failing.
      if (uriParameter.getAlias() != null) {
        final Optional<AliasQueryOption> alias = uriInfo.getAliases().stream()
                .filter(e -> uriParameter.getAlias().equals(e.getName())).findFirst();
        bodyMap.put(uriParameter.getName(), parseParameterValue(alias.map(AliasQueryOption::getText).orElse(null), edmParameter));
      } else {
        // A custom query option with the parameter's name takes precedence over the value written
        // in the function call. Only when none matches is the inline text used, and only on that
        // path is an unknown parameter name rejected.
        uriInfo.getCustomQueryOptions().stream()
                .filter(option -> uriParameter.getName().equals(option.getName()))
                .findFirst()
                .ifPresentOrElse(qOpt -> bodyMap.put(qOpt.getName(), parseParameterValue(qOpt.getText(), edmParameter)), () -> {
                  if (null == edmParameter) {
                    throw new ErrorStatusException(CdsErrorStatuses.INVALID_PARAMETER, uriParameter.getName(),
                            function.getName());
                  }

                  // The inline text is converted by the parameter's EDM type alone, without the
                  // fixed-format deserializer used for aliases and query options.
                  bodyMap.put(uriParameter.getName(), TypeConverterUtils.convertToType(edmParameter.getType(),
                          uriParameter.getText()));  //TODO HANDLE PRIMITIVE ARRAYS
                });
      }
    }
    return bodyMap;
  }

  /**
   * Construct a Map containing Primitive Value payload as a field
   *
   * @param edmProperty relevant {@link EdmProperty}
   * @param resource of (collection of) {@link UriResourcePropertyImpl}
   * @return primitive value inside the map
   */
  public Map<String, Object> extractBodyFromPrimitiveValue(Optional<EdmProperty> edmProperty, UriResourcePartTyped resource) {
    if(edmProperty.isPresent()) {
      try {
        FixedFormatDeserializer oDataDeserializer = globals.getOData().createFixedFormatDeserializer();
        // The whole body is read as one raw primitive value, typed by the property. Malformed
        // input surfaces as INVALID_PAYLOAD.
        Object payloadValue = oDataDeserializer.primitiveValue(odataRequest.getBody(), edmProperty.get());
        Map<String, Object> bodyMap = new HashMap<>();
        bodyMap.put(edmProperty.get().getName(), payloadValue);
        return bodyMap;
      } catch (DeserializerException e) {
        throw new ErrorStatusException(CdsErrorStatuses.INVALID_PAYLOAD, e.getLocalizedMessage(), e);
      }
    } else throw new ErrorStatusException(CdsErrorStatuses.UNEXPECTED_URI_RESOURCE, resource.getKind());
  }

  /**
   * Construct a Map containing Entity set delta structure
   *
   * @param resource of (collection of) {@link UriResourcePropertyImpl}
   * @return Data containing the payload from the body in a processed format
   */
  public Map<String, Object> extractDeltaCollectionFromValue(UriResourcePartTyped resource, EdmType responseType) {
    DeserializerResult deltaDeserializerResult;
    ODataDeserializer oDataDeserializer;
    try {
      // The deserializer matches the request's content type and OData version. A failure to create
      // it maps to DESERIALIZER_FAILED, while a failure to parse the body maps to INVALID_PAYLOAD.
      oDataDeserializer = globals.getOData().createDeserializer(this.requestFormat, globals.getServiceMetadata(), 
            Arrays.asList(ODataUtils.getODataVersion(odataRequest)));
    } catch (DeserializerException e) {
      throw new ErrorStatusException(CdsErrorStatuses.DESERIALIZER_FAILED, e);
    }

    // Delta payloads are accepted only on entity sets. Any other resource kind is rejected.
    switch(resource.getKind()){
      case entitySet:
        try {
          Map<String, Object> bodyMap = new HashMap<>();
          // Flags the map as a delta payload, so consumers can tell it apart from a plain entity
          // body, which carries no such key.
          bodyMap.put(CdsODataRequest.DELTA, true);
          // Apache Olingo 5.0.0 reads no delta payloads: the entities of the collection payload
          // are upserted and none is deleted.
          deltaDeserializerResult = oDataDeserializer.entityCollection(odataRequest.getBody(), (EdmEntityType) responseType);
          Delta payloadDelta = new Delta();
          payloadDelta.getEntities().addAll(deltaDeserializerResult.getEntityCollection().getEntities());
          // The filter never drops an entity. assertActive either returns true or throws, so it
          // acts as a check that rejects the whole delta if any upserted or deleted entity is
          // explicitly inactive.
          bodyMap.put(CdsODataRequest.DELTA_UPSERT, payloadDelta.getEntities().stream().map(payloadProcessor::getEntity)
                  .filter(this::assertActive).collect(Collectors.toList()));
          bodyMap.put(CdsODataRequest.DELTA_DELETE, payloadDelta.getDeletedEntities().stream().map(payloadProcessor::getEntity)
                  .filter(this::assertActive).collect(Collectors.toList()));
          return bodyMap;
        } catch (DeserializerException e){
          throw new ErrorStatusException(CdsErrorStatuses.INVALID_PAYLOAD, e.getLocalizedMessage(), e);
        }
      default:
        throw new ErrorStatusException(CdsErrorStatuses.UNEXPECTED_URI_RESOURCE, resource.getKind());
    }
  }

  public boolean assertActive(Map<String, Object> entityData){
    // Only an explicit false rejects the entity. A missing or null IsActiveEntity counts as
    // active.
    if(Boolean.FALSE.equals(entityData.get("IsActiveEntity"))){
      throw new ErrorStatusException(CdsErrorStatuses.ENTITY_NOT_ACTIVE);
    }
    return true;
  }

  /**
   * Construct a Map containing JSON fields as a fields (possible subfields)
   *
   * @param edmProperty relevant {@link EdmProperty} for case of primitive/complex property
   * @param resource relevant {@link UriResourcePartTyped} for the resource corresponding to the payload
   * @return data containing the payload from the body in a processed format
   */
  public Map<String, Object> extractBodyFromJson(Optional<EdmProperty> edmProperty, UriResourcePartTyped resource, EdmType responseType) {
    ODataDeserializer oDataDeserializer;
    try {
      oDataDeserializer = globals.getOData().createDeserializer(this.requestFormat, globals.getServiceMetadata(), 
            Arrays.asList(ODataUtils.getODataVersion(odataRequest)));
    } catch (DeserializerException e) {
      throw new ErrorStatusException(CdsErrorStatuses.DESERIALIZER_FAILED, e);
    }
    Map<String, Object> bodyMap = new HashMap<>();
    DeserializerResult deserializerResult;

    switch(resource.getKind()){
      case primitiveProperty:
      case complexProperty:
        try {
          if(edmProperty.isPresent()) {
            EdmProperty edmProp = edmProperty.get();
            // The map key comes from the deserialized property, not from edmProperty.
            deserializerResult = oDataDeserializer.property(odataRequest.getBody(), edmProp);
            Property payloadProperty = deserializerResult.getProperty();
            bodyMap.put(payloadProperty.getName(), payloadProcessor.getValue(payloadProperty));
          } else throw new ErrorStatusException(CdsErrorStatuses.UNEXPECTED_URI_RESOURCE, resource.getKind());
        } catch (DeserializerException e) {
          throw new ErrorStatusException(CdsErrorStatuses.INVALID_PAYLOAD, e.getLocalizedMessage(), e);
        }
        break;
      //The case of EntityData available - single Entity in the body
      case entitySet:
      case singleton:
      case navigationProperty:
        try {
          deserializerResult = oDataDeserializer.entity(odataRequest.getBody(), (EdmEntityType) responseType);
          // Entity fields are merged into the top level of the map instead of being nested under a
          // name.
          bodyMap.putAll(payloadProcessor.getEntity(deserializerResult.getEntity()));
        } catch (DeserializerException e) {
          throw new ErrorStatusException(CdsErrorStatuses.INVALID_PAYLOAD, e.getLocalizedMessage(), e);
        }
      break;
      case action:
        try {
          // Each action parameter is keyed by its name and converted separately. The resource must
          // be a UriResourceAction here.
          deserializerResult = oDataDeserializer.actionParameters(odataRequest.getBody(), ((UriResourceAction) resource).getAction());
          deserializerResult.getActionParameters().forEach((name, property) -> bodyMap.put(name, payloadProcessor.getValue(property)));
        } catch (DeserializerException e){
          throw new ErrorStatusException(CdsErrorStatuses.INVALID_PAYLOAD, e.getLocalizedMessage(), e);
        }
        break;
      default:
        throw new ErrorStatusException(CdsErrorStatuses.UNEXPECTED_URI_RESOURCE, resource.getKind());
    }
    return bodyMap;
  }

  /**
   * Construct a Map output on Binary Value Payload (BLOB field)
   *
   * @param edmProperty relevant {@link EdmProperty}
   * @param resource of (collection of) {@link UriResourcePropertyImpl}
   * @param charset Character encoding of the request body (null for binary data, else the encoding of the hand-written body)
   * @return binary/hand-written value inside the map
   */
  public Map<String, Object> extractBodyFromBinaryValue(Optional<EdmProperty> edmProperty, UriResourcePartTyped resource, Charset charset) {
    if(edmProperty.isPresent()) {
      Map<String, Object> bodyMap = new HashMap<>();
      // The body stream is not read here. With a charset it is wrapped in a reader for text
      // content; without one the raw stream is passed on for binary data. Either way the consumer
      // must read it before the request is finished.
      Object value = charset != null ? new InputStreamReader(odataRequest.getBody(), charset) : odataRequest.getBody();
      bodyMap.put(edmProperty.get().getName(), value);
      return bodyMap;
    } else throw new ErrorStatusException(CdsErrorStatuses.UNEXPECTED_URI_RESOURCE, resource.getKind());
  }

  /**
   * Parses passed function parameter value to the corresponding Java entity
   *
   * @param parameterValue url or payload input for the parameter
   * @param edmParameter {@link EdmParameter} object containing information on the Odata Function parameter
   * @return parsed value
   */
  private Object parseParameterValue(String parameterValue, EdmParameter edmParameter) {
    // A null value comes only from an undefined alias. It maps to null rather than an error.
    if (null != parameterValue) {
      FixedFormatDeserializer oDataDeserializer = globals.getOData().createFixedFormatDeserializer();
      try {
        Parameter parameter = oDataDeserializer.parameter(parameterValue, edmParameter);
        return payloadProcessor.getValue(parameter); //TODO - handle Geospatial types / Enums
      } catch (DeserializerException e) {
        throw new ErrorStatusException(CdsErrorStatuses.INVALID_PAYLOAD, e.getLocalizedMessage(), e);
      }
    } else {
      return null;
    }
  }
}
