/*
 * Static helpers that connect Apache Olingo OData V4 requests to CDS services. They resolve the
 * binding target and EDM type a URI addresses, turn navigation paths with key predicates into CQL
 * structured types, and run operation calls inside a change set context. They also build context
 * URLs, serialize entities, collections, primitive and complex values, and write success and error
 * responses. Response writers choose between a body and 204 from the Prefer header, and most
 * success paths end in setODataResponse and setSapMessagesHeader. getODataSerializerVersion picks
 * both the serializer version and the OData-Version header. There is no mutable state beyond a
 * logger and constants.
 */
package com.sap.cds.adapter.odata.v4.handlers;

import com.sap.cds.adapter.odata.v4.processors.api.CdsODataRequest;
import com.sap.cds.adapter.odata.v4.processors.impl.CdsODataRequestImpl;
import com.sap.cds.adapter.odata.v4.processors.impl.CdsODataResponse;
import com.sap.cds.adapter.odata.v4.processors.impl.CdsRequestData;
import com.sap.cds.adapter.odata.v4.processors.impl.DataProvider;
import com.sap.cds.adapter.odata.v4.processors.impl.EntityResult;
import com.sap.cds.adapter.odata.v4.processors.impl.PropertyResult;
import com.sap.cds.adapter.odata.v4.utils.ErrorCallback;
import com.sap.cds.adapter.odata.v4.utils.MessagesUtils;
import com.sap.cds.adapter.odata.v4.utils.TypeConverterUtils;
import com.sap.cds.feature.config.Properties;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.impl.changeset.ChangeSetContextImpl;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.LocaleUtils;
import com.sap.cds.services.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.olingo.commons.api.data.ContextURL;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.edm.EdmAction;
import org.apache.olingo.commons.api.edm.EdmBindingTarget;
import org.apache.olingo.commons.api.edm.EdmComplexType;
import org.apache.olingo.commons.api.edm.EdmEntityContainer;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmFunction;
import org.apache.olingo.commons.api.edm.EdmKeyPropertyRef;
import org.apache.olingo.commons.api.edm.EdmOperation;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.ex.ODataErrorDetail;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataContentWriteErrorCallback;
import org.apache.olingo.server.api.ODataLibraryException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.ODataServerError;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.deserializer.DeserializerException;
import org.apache.olingo.server.api.deserializer.DeserializerResult;
import org.apache.olingo.server.api.deserializer.ODataDeserializer;
import org.apache.olingo.server.api.prefer.Preferences;
import org.apache.olingo.server.api.prefer.PreferencesApplied;
import org.apache.olingo.server.api.serializer.ComplexSerializerOptions;
import org.apache.olingo.server.api.serializer.EntityCollectionSerializerOptions;
import org.apache.olingo.server.api.serializer.EntitySerializerOptions;
import org.apache.olingo.server.api.serializer.ODataSerializer;
import org.apache.olingo.server.api.serializer.PrimitiveSerializerOptions;
import org.apache.olingo.server.api.serializer.SerializerException;
import org.apache.olingo.server.api.serializer.SerializerResult;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriInfoResource;
import org.apache.olingo.server.api.uri.UriParameter;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceAction;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;
import org.apache.olingo.server.api.uri.UriResourceFunction;
import org.apache.olingo.server.api.uri.UriResourceNavigation;
import org.apache.olingo.server.api.uri.UriResourcePrimitiveProperty;
import org.apache.olingo.server.api.uri.UriResourceSingleton;
import org.apache.olingo.server.api.uri.queryoption.ExpandOption;
import org.apache.olingo.server.api.uri.queryoption.SelectOption;
import org.apache.olingo.server.core.uri.parser.UriParserSyntaxException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless utility class whose members are all static, so processors call it without creating an
 * instance.
 */
public class ODataProcessorHandler {

  /**
   * Base name of the resource bundle that getResourceLabel loads for localized error texts such as
   * TYPE_FILTERS_NOT_SUPPORTED, INVALID_FUNCTION, INVALID_PROPERTY and INVALID_ACTION.
   */
  private static final String Bundle_Name = "i18n";
  private static Logger logger = LoggerFactory.getLogger(ODataProcessorHandler.class);
  /**
   * Name of the response header that setSapMessagesHeader fills with the messages of a successful
   * response.
   */
  private static final String SAP_MESSAGE = "sap-messages";
  /**
   * Appended to the raw base URI so the service root passed to ContextURL ends in a slash and
   * relative context paths resolve below it.
   */
  private static final String SLASH = "/";

  public static DeserializerResult getDeserializedEntity(
      final InputStream content,
      final EdmEntityType edmEntityType,
      final ODataDeserializer deserializer) throws DeserializerException {

    // Delegates to the Olingo deserializer, which reads the stream as one entity of the given type
    // and throws DeserializerException if the payload does not fit it.
    return deserializer.entity(content, edmEntityType);
  }

  public static Locale getLocale() {
    // Uses the locale of the current request context when LocaleUtils has one.
    Locale locale = LocaleUtils.getLocale();
    if (locale != null) {
      return locale;
    }
    // English is the fallback, so error texts are always looked up with some locale and never with
    // null.
    return Locale.ENGLISH;
  }

  public static ResourceBundle getResourceLabel(final Locale locale) {
    // ResourceBundle.getBundle searches the candidate locales for the bundle and throws
    // MissingResourceException if none is found, so an unknown locale falls back to the base
    // bundle.
    return ResourceBundle.getBundle(Bundle_Name, locale);
  }

  /**
   * Return Entity Set of Respective Entity type when virtual entity sets exists.
   *
   * @param entityType EdmEntityType
   * @param serviceMetadata ServiceMetadata
   * @return EdmEntitySet
   */
  public static EdmEntitySet getEdmEntitySet(
      final EdmEntityType entityType, final ServiceMetadata serviceMetadata) {

    // Resolves an entity set from a type alone, by scanning every entity set in the service's
    // single entity container.
    final EdmEntityContainer container = serviceMetadata.getEdm().getEntityContainer();
    final List<EdmEntitySet> entitySets = container.getEntitySets();

    for (final EdmEntitySet entitySet : entitySets) {
      final EdmEntityType enType = entitySet.getEntityType();
      // Compares full qualified names without regard to case, so the first declared set whose type
      // matches wins when several sets share one entity type.
      if (enType.getFullQualifiedName().getFullQualifiedNameAsString()
          .equalsIgnoreCase(entityType.getFullQualifiedName().getFullQualifiedNameAsString())) {
        return entitySet;
      }
    }
    // Null means no entity set in the container uses this entity type, and callers must handle
    // that.
    return null;
  }

  /**
   * Return Entity Set based On Current Request.
   *
   * @param serviceMetadata ServiceMetadata
   * @param uriInfo UriInfoResource
   * @param locale Locale
   * @return EdmBindingTarget
   * @throws ODataApplicationException ODataApplicationException
   */
  public static EdmBindingTarget getEdmEntitySet(
      final ServiceMetadata serviceMetadata,
      final UriInfoResource uriInfo,
      final Locale locale)
      throws ODataApplicationException {

    // The first resource segment fixes the starting binding target, and later segments only refine
    // it through navigation.
    final List<UriResource> resourcePaths = uriInfo.getUriResourceParts();

    // Runs before any resolution, so a function called with a type cast fails with 501 and a
    // localized message before its returned entity set is looked up.
    ODataProcessorHandler.blockTypeFilters(resourcePaths.get(0), locale);

    EdmBindingTarget entitySetBasedOnTypeCast;

    // An entity set segment may carry a type cast, which can select a different entity set than
    // the one named in the URI.
    if (resourcePaths.get(0) instanceof UriResourceEntitySet) {
      entitySetBasedOnTypeCast =
          ODataProcessorHandler.getEntitySetBasedOnTypeCast(
              (UriResourceEntitySet) resourcePaths.get(0), serviceMetadata);
    } else if (resourcePaths.get(0) instanceof UriResourceFunction) {
      // For function and action imports the starting target is the entity set the import declares
      // as returned, and it can be null for imports that return no entities.
      entitySetBasedOnTypeCast =
          ((UriResourceFunction) resourcePaths.get(0)).getFunctionImport().getReturnedEntitySet();
    } else if (resourcePaths.get(0) instanceof UriResourceAction) {
      entitySetBasedOnTypeCast =
          ((UriResourceAction) resourcePaths.get(0)).getActionImport().getReturnedEntitySet();
    } else if (resourcePaths.get(0) instanceof UriResourceSingleton) {
      // Singletons are binding targets too, which is why this method returns EdmBindingTarget and
      // not EdmEntitySet.
      entitySetBasedOnTypeCast = ((UriResourceSingleton) resourcePaths.get(0)).getSingleton();
    } else {
      // Any other kind of first segment is rejected with 501 Not Implemented and a fixed,
      // non-localized message.
      logger.error("Resource Type not supported");
      throw new ODataApplicationException(
          "Invalid resource type.", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), locale);
    }

    // Passes the starting target to the navigation walk; a null start makes the walk return null
    // at once.
    return getEntitySetForNavigation(entitySetBasedOnTypeCast, resourcePaths, locale);
  }

  /**
   * Picks the entity set for an entity set segment. Without a type cast it is the set in the URI;
   * with one it is the set whose entity type carries the cast's name.
   */
  private static EdmBindingTarget getEntitySetBasedOnTypeCast(
      final UriResourceEntitySet uriResource, final ServiceMetadata serviceMetadata) {

    final EdmEntityContainer container = serviceMetadata.getEdm().getEntityContainer();

    // Neither an entry nor a collection cast is present, so the entity set named in the URI is
    // used.
    if (uriResource.getTypeFilterOnEntry() == null && uriResource.getTypeFilterOnCollection() == null) {
      return uriResource.getEntitySet();
    }

    final List<EdmEntitySet> entitySets = container.getEntitySets();
    for (final EdmEntitySet entitySet : entitySets) {
      final EdmEntityType entityType = entitySet.getEntityType();
      // Matches on simple type names, ignoring case and namespace. For /People/ns.Employee it
      // returns the first set whose entity type is named Employee, whether the cast is on the
      // entry or on the collection.
      if ((uriResource.getTypeFilterOnEntry() != null
              && entityType.getName().equalsIgnoreCase(uriResource.getTypeFilterOnEntry().getName()))
          || (uriResource.getTypeFilterOnCollection() != null
              && entityType.getName().equalsIgnoreCase(uriResource.getTypeFilterOnCollection().getName()))) {
        return entitySet;
      }
    }
    // Null when no set has the cast type, and getEntitySetForNavigation then returns null as well.
    return null;
  }

  /**
   * Walks the segments after the first one and follows each navigation property binding, so the
   * result is the binding target of the last navigated set.
   */
  private static EdmBindingTarget getEntitySetForNavigation(
      EdmBindingTarget entitySet, final List<UriResource> resourcePaths, final Locale locale)
      throws ODataApplicationException {

   // Starts at zero because the pre-increment in the loop condition makes index 1 the first
   // segment examined, skipping the start segment resolved by the caller.
   int segmentIndex = 0;

   // Stops as soon as the target becomes null or the segments run out; segments that are not
   // navigations, such as property segments, are passed over without changing the target.
   while (entitySet != null && ++segmentIndex < resourcePaths.size()) {
     if (resourcePaths.get(segmentIndex) instanceof UriResourceNavigation) {

       final UriResourceNavigation uriResourceNavigation =
           ((UriResourceNavigation) resourcePaths.get(segmentIndex));

       // Contained entities have no entity set of their own, so the walk stops at the container's
       // target and returns it even if more navigation segments follow.
       if (uriResourceNavigation.getProperty().containsTarget()) {
         return entitySet;
       }
       // Follows the navigation property binding declared on the current target. For
       // Orders(1)/items, index 1 is the items navigation and the result is the target bound to
       // items, or null if no binding is declared.
       entitySet = entitySet.getRelatedBindingTarget(uriResourceNavigation.getProperty().getName());
     }
   }
    return entitySet;
  }

  /**
   * Throws a Not Implemented error in case of type filters on functions.
   *
   * @param uriResource UriResource
   * @param locale Locale
   * @throws ODataApplicationException ODataApplicationException
   */
  private static void blockTypeFilters(final UriResource uriResource, final Locale locale)
      throws ODataApplicationException {
    // functions with type filters are not supported
    if ((uriResource instanceof UriResourceFunction
        && (((UriResourceFunction) uriResource).getTypeFilterOnCollection() != null
            || ((UriResourceFunction) uriResource).getTypeFilterOnEntry() != null))) {
      // The bundle is loaded only when a type filter is actually found, so requests without casts
      // never touch it.
      final ResourceBundle labels = ODataProcessorHandler.getResourceLabel(locale);
      logger.error("Type filters are not supported");
      throw new ODataApplicationException(
          labels.getString("TYPE_FILTERS_NOT_SUPPORTED"),
          HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), locale);
    }
  }

  /**
   * Set Response for Create Post based on return response preference.
   *
   * @param odataRequest ODataRequest
   * @param odataResponse ODataResponse
   * @param responseFormat ContentType
   * @param name String
   * @param edmEntityType EdmEntityType
   * @param isContNav boolean
   * @param cdsResponse CdsODataResponse
   * @param entityResult EntityResult
   * @param location String
   * @param odata OData
   * @param serviceMetadata ServiceMetadata
   * @throws ODataLibraryException ODataLibraryException
   */
  public static void setODataResponseBasedOnReturnPreference(
      final ODataRequest odataRequest,
      final ODataResponse odataResponse,
      final ContentType responseFormat,
      final String name,
      final EdmEntityType edmEntityType,
      final boolean isContNav,
      final CdsODataResponse cdsResponse,
      final EntityResult entityResult,
      final String location,
      final OData odata,
      final ServiceMetadata serviceMetadata)
      throws ODataLibraryException {
      // Writes the response of an entity create or update. A body is sent unless the client asked
      // for return=minimal, in which case the status is 204 with no content.
      Preferences.Return returnPreference;
      final PreferencesApplied.Builder preferencesApplied = PreferencesApplied.with();
      // Olingo parses all Prefer header values of the request; getReturn is null when the client
      // sent no return preference.
      final Preferences preference = odata.createPreferences(odataRequest.getHeaders("Prefer"));
      returnPreference = preference.getReturn();

      // A missing return preference is treated like return=representation, so the entity is
      // serialized by default.
      if (returnPreference == null
          || returnPreference == Preferences.Return.REPRESENTATION) {

          // No $select is passed and the expand comes from the entity result, so the serialized
          // entity holds all of its properties plus the navigations the handler expanded.
          final SerializerResult serializerResult =
              ODataProcessorHandler.getSerializedEntity(
                  odataRequest,
                  entityResult,
                  edmEntityType,
                  name,
                  responseFormat,
                  null,
                  entityResult.getExpand(),
                  isContNav,
                  odata,
                  serviceMetadata);

        // Sets content, content type, status from the CDS response, OData-Version, ETag and
        // messages header in one step.
        setODataResponse(
          odataRequest,
          odataResponse,
          serializerResult.getContent(),
          responseFormat.toContentTypeString(),
          cdsResponse);
      } else {
        // return=minimal gives 204 with the entity location in OData-EntityID and no body; the
        // messages header is still written when the status in cdsResponse is in the 2xx range.
        odataResponse.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
        odataResponse.setHeader("OData-EntityID", location);
        setSapMessagesHeader(cdsResponse, odataResponse);
      }

      // Location is set in both branches whenever the caller supplies one, so a representation
      // response also points to the created entity.
      if (location != null) {
        odataResponse.setHeader("Location", location);
      }
      // Preference-Applied is written only when the client sent a return preference, and it echoes
      // that same preference back.
      if (returnPreference != null) {
        preferencesApplied.returnRepresentation(returnPreference);
        odataResponse.setHeader(
            "Preference-Applied",
            preferencesApplied.build().toValueString());
      }
  }

  /**
   * Sets OData Response for Primitive and Primitive Collection Operations.
   *
   * @param request ODataRequest
   * @param odataResponse ODataResponse
   * @param responseFormat ContentType
   * @param name String
   * @param type EdmPrimitiveType
   * @param cdsResponse CdsODataResponse
   * @param property Property
   * @param odata OData
   * @param serviceMetadata ServiceMetadata
   * @param isCollection boolean
   * @throws ODataLibraryException ODataLibraryException
   */
  public static void setODataResponseForOperationsBasedOnReturnPreference(
      final ODataRequest request,
      final ODataResponse odataResponse,
      final ContentType responseFormat,
      final String name,
      final EdmPrimitiveType type,
      final CdsODataResponse cdsResponse,
      final Property property,
      final OData odata,
      final ServiceMetadata serviceMetadata,
      final boolean isCollection)
      throws ODataLibraryException {
      // Primitive results of actions and functions follow the same Prefer handling as entities,
      // but without Location or OData-EntityID headers.
      Preferences.Return returnPreference;
      final Preferences preference = odata.createPreferences(request.getHeaders("Prefer"));
      returnPreference = preference.getReturn();

      if (returnPreference == null
          || returnPreference == Preferences.Return.REPRESENTATION) {
          // Starts as null, but one of the two branches below always assigns it before use.
          SerializerResult serializerResult = null;
          // The flag decides both the context URL, which is marked as a collection or not, and the
          // serializer method, primitiveCollection or primitive.
          if (isCollection) {
              final ContextURL contextURL = getContextURLForCollectionEntity(request, name, type);
              final PrimitiveSerializerOptions options =
                      PrimitiveSerializerOptions.with().contextURL(contextURL).build();
              serializerResult =
                  odata
                          .createSerializer(responseFormat)
                          .primitiveCollection(serviceMetadata, type, property, options);
          } else {
              final ContextURL contextURL = getContextURLForSingleEntity(request, name, type);
              final PrimitiveSerializerOptions options =
                      PrimitiveSerializerOptions.with().contextURL(contextURL).build();
              serializerResult =
                  odata
                          .createSerializer(responseFormat)
                          .primitive(serviceMetadata, type, property, options);
          }

        setODataResponse(
          request,
          odataResponse,
          serializerResult.getContent(),
          responseFormat.toContentTypeString(),
          cdsResponse);
      } else {
        // return=minimal leaves the response without a body, and only status 204 and possibly the
        // messages header are set.
        odataResponse.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
        setSapMessagesHeader(cdsResponse, odataResponse);
      }

      // The builder is created only when a return preference exists, because it is needed only for
      // the Preference-Applied header.
      if (returnPreference != null) {
        final PreferencesApplied.Builder preferencesApplied = PreferencesApplied.with();
        preferencesApplied.returnRepresentation(returnPreference);
        odataResponse.setHeader(
            "Preference-Applied",
            preferencesApplied.build().toValueString());
      }
  }

  /**
   * Sets OData Response for Complex Collection Operations.
   *
   * @param request ODataRequest
   * @param odataResponse ODataResponse
   * @param responseFormat ContentType
   * @param name String
   * @param type EdmComplexType
   * @param cdsResponse CdsODataResponse
   * @param property Property
   * @param odata OData
   * @param serviceMetadata ServiceMetadata
   * @throws ODataLibraryException ODataLibraryException
   */
  public static void setODataResponseForComplexCollOperationsBasedOnReturnPreference(
          final ODataRequest request,
          final ODataResponse odataResponse,
          final ContentType responseFormat,
          final String name,
          final EdmComplexType type,
          final CdsODataResponse cdsResponse,
          final Property property,
          final OData odata,
          final ServiceMetadata serviceMetadata)
          throws ODataLibraryException {
      // Complex collection results of operations use the same Prefer logic as the primitive case,
      // with a collection context URL.
      Preferences.Return returnPreference;
      final Preferences preference = odata.createPreferences(request.getHeaders("Prefer"));
      returnPreference = preference.getReturn();

      if (returnPreference == null
              || returnPreference == Preferences.Return.REPRESENTATION) {

          // The context URL carries the operation name as path and the complex type, marked as a
          // collection.
          final ContextURL contextURL = getContextURLForCollectionEntity(request, name, type);
          final ComplexSerializerOptions options =
                  ComplexSerializerOptions.with().contextURL(contextURL).build();

          // A serializer is made per call with only the response format, so no negotiated version
          // list is passed here.
          final SerializerResult serializerResult =
                  odata
                          .createSerializer(responseFormat)
                          .complexCollection(serviceMetadata, type, property, options);

          setODataResponse(
                  request,
                  odataResponse,
                  serializerResult.getContent(),
                  responseFormat.toContentTypeString(),
                  cdsResponse);
      } else {
          odataResponse.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
          setSapMessagesHeader(cdsResponse, odataResponse);
      }

      if (returnPreference != null) {
          final PreferencesApplied.Builder preferencesApplied = PreferencesApplied.with();
          preferencesApplied.returnRepresentation(returnPreference);
          odataResponse.setHeader(
                  "Preference-Applied",
                  preferencesApplied.build().toValueString());
      }
  }

  /**
   * Sets OData Response for Complex Operations.
   *
   * @param request ODataRequest
   * @param odataResponse ODataResponse
   * @param responseFormat ContentType
   * @param name String
   * @param type EdmComplexType
   * @param cdsResponse CdsODataResponse
   * @param propertyResult PropertyResult
   * @param odata OData
   * @param serviceMetadata ServiceMetadata
   * @throws ODataLibraryException ODataLibraryException
   */
  public static void setODataResponseForComplexOperationsBasedOnReturnPreference(
          final ODataRequest request,
          final ODataResponse odataResponse,
          final ContentType responseFormat,
          final String name,
          final EdmComplexType type,
          final CdsODataResponse cdsResponse,
          final PropertyResult propertyResult,
          final OData odata,
          final ServiceMetadata serviceMetadata)
          throws ODataLibraryException {
      // Handles a single complex result of an operation, including the expand kept in the property
      // result.
      Preferences.Return returnPreference;
      final Preferences preference = odata.createPreferences(request.getHeaders("Prefer"));
      returnPreference = preference.getReturn();

      if (returnPreference == null
              || returnPreference == Preferences.Return.REPRESENTATION) {

          // A non-collection context URL is built here, unlike the complex collection variant.
          final ContextURL contextURL = getContextURLForSingleEntity(request, name, type);
          // Passing the result's expand lets the serializer write navigation properties nested
          // inside the complex value.
          final ComplexSerializerOptions options =
                  ComplexSerializerOptions.with()
                          .contextURL(contextURL)
                          .expand(propertyResult.getExpand())
                          .build();
          final SerializerResult serializerResult =
                  odata
                          .createSerializer(responseFormat)
                          .complex(serviceMetadata, type, propertyResult.getProperty(), options);
          setODataResponse(
                  request,
                  odataResponse,
                  serializerResult.getContent(),
                  responseFormat.toContentTypeString(),
                  cdsResponse);
      } else {
          // With return=minimal the complex value is not serialized at all.
          odataResponse.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
          setSapMessagesHeader(cdsResponse, odataResponse);
      }

      if (returnPreference != null) {
          final PreferencesApplied.Builder preferencesApplied = PreferencesApplied.with();
          preferencesApplied.returnRepresentation(returnPreference);
          odataResponse.setHeader(
                  "Preference-Applied",
                  preferencesApplied.build().toValueString());
      }
  }

  /**
   * Builds the context URL for collection-valued operation results. The service root is included
   * only when absolute context URLs are configured; otherwise Olingo renders a relative context
   * URL.
   */
  private static ContextURL getContextURLForCollectionEntity(
          final ODataRequest request, final String name, final EdmType type)
          throws UriParserSyntaxException {

      ContextURL.Builder builder = ContextURL.with();
      if (Properties.getCds().getODataV4().isContextAbsoluteUrl()) {
          try {
              // A base URI that is not valid URI syntax is wrapped in UriParserSyntaxException,
              // which is an Olingo library exception, so callers declaring ODataLibraryException
              // also cover it.
              builder = builder.serviceRoot(new URI(request.getRawBaseUri() + SLASH));
          } catch (final URISyntaxException e) {
              throw new UriParserSyntaxException(
                      "Uri syntax Error", e, UriParserSyntaxException.MessageKeys.SYNTAX);
          }
      }
          // The name becomes the navigation or property path, the given EDM type is set, and
          // asCollection marks the value as a collection.
          return builder.type(type).navOrPropertyPath(name).asCollection().build();
    }

    /**
     * Same as the collection variant but without asCollection, for single-valued operation
     * results.
     */
    private static ContextURL getContextURLForSingleEntity(
            final ODataRequest request, final String name, final EdmType type)
            throws UriParserSyntaxException {
        ContextURL.Builder builder = ContextURL.with();
        if (Properties.getCds().getODataV4().isContextAbsoluteUrl()) {
            try {
                builder = builder.serviceRoot(new URI(request.getRawBaseUri() + SLASH));
            } catch (final URISyntaxException e) {
                throw new UriParserSyntaxException(
                        "Uri syntax Error", e, UriParserSyntaxException.MessageKeys.SYNTAX);
            }
        }
          // Type and path are set without the collection marker, so the serializer describes one
          // value.
          return builder.type(type).navOrPropertyPath(name).build();
  }

  /**
   * Return Serialized Result of single Entity.
   *
   * @param request ODataRequest
   * @param entityResult EntityResult
   * @param edmEntityType EdmEntityType
   * @param name String
   * @param requestedFormat ContentType
   * @param select SelectOption
   * @param expandOption ExpandOption
   * @param isContNav boolean
   * @param odata OData
   * @param serviceMetadata ServiceMetadata
   * @return SerializerResult
   * @throws ODataLibraryException ODataLibraryException
   */
  public static SerializerResult getSerializedEntity(
      final ODataRequest request,
      final EntityResult entityResult,
      final EdmEntityType edmEntityType,
      final String name,
      final ContentType requestedFormat,
      final SelectOption select,
      final ExpandOption expandOption,
      final boolean isContNav,
      final OData odata,
      final ServiceMetadata serviceMetadata)
      throws ODataLibraryException {

    // Always requests a single-entity context URL, which gets the entity suffix when a name is
    // given.
    final ContextURL contextUrl =
        getContextUrl(request, name, edmEntityType, true, expandOption, select, isContNav, odata);
    // The serializer is created with the negotiated version list, so the output format follows the
    // client's OData-Version and OData-MaxVersion headers.
    return odata
        .createSerializer(requestedFormat, getODataSerializerVersion(request))
        .entity(
            serviceMetadata,
            edmEntityType,
            entityResult.getEntity(),
            EntitySerializerOptions.with()
                .contextURL(contextUrl)
                .expand(expandOption)
                .select(select)
                .build());
  }

  /**
   * Resolve OData Serializer Version from request headers.
   *
   * @param request ODataRequest
   * @return list of odata serializer versions
   */
  public static List<String> getODataSerializerVersion(final ODataRequest request) {
    // The rules work like this. With no headers the result is ["4.01"]. OData-MaxVersion "4.0"
    // always gives ["4.0"], whatever OData-Version says. MaxVersion "4.01" with Version "4.0"
    // gives ["4.0"], and with no Version it gives ["4.01"]. MaxVersion "4.01" with Version "5.0"
    // gives ["4.01"], since 5.0 > 4.01. A lone OData-Version is echoed as given. Non-numeric
    // header values make Double.parseDouble throw NumberFormatException.
    final List<String> versions = new ArrayList<>();
    final String odataMaxVersion = request.getHeader("OData-MaxVersion");
    final String odataVersion = request.getHeader("OData-Version");

    if (odataMaxVersion != null) {
      // Parses the header as a decimal number, so "4.0" and "4.01" compare numerically against the
      // 4.01 threshold.
      final double maxVer = Double.parseDouble(odataMaxVersion);
      if (maxVer >= 4.01) {
        if (odataVersion != null) {
          final double odataVer = Double.parseDouble(odataVersion);
          // Adds the original header string and not the parsed number, so the client's spelling of
          // the version passes through unchanged.
          versions.add(odataVer <= maxVer ? odataVersion : odataMaxVersion);
        } else {
          versions.add("4.01");
        }
      } else {
        versions.add("4.0");
      }
    } else if (odataVersion != null) {
      versions.add(odataVersion);
    } else {
      versions.add("4.01");
    }
    // The list always holds exactly one element, which setODataResponse reads with get(0) for the
    // OData-Version header.
    return versions;
  }

  /**
   * Builds the context URL for entity responses from the request path, the entity type, and the
   * select and expand options.
   */
  private static ContextURL getContextUrl(
      final ODataRequest request,
      final String name,
      final EdmEntityType entityType,
      final boolean isSingleEntity,
      final ExpandOption expand,
      final SelectOption select,
      final boolean isContNav,
      final OData odata)
      throws ODataLibraryException {

    ContextURL.Builder builder = ContextURL.with();

      try {
        // With absolute context URLs the service root is the raw base URI plus a slash; otherwise
        // the raw OData path of the request is used as the basis.
        builder =
            Properties.getCds().getODataV4().isContextAbsoluteUrl()
                ? builder.serviceRoot(new URI(request.getRawBaseUri() + SLASH))
                : builder.oDataPath(request.getRawODataPath());
      } catch (final URISyntaxException e) {
        throw new UriParserSyntaxException(
            "Uri syntax Error", e, UriParserSyntaxException.MessageKeys.SYNTAX);
      }

    // Without a name only the type is set, as a single entity or a collection. With a name that
    // name is used, except for containment navigation, where the raw OData path minus its first
    // character is used, so "/Orders(1)/items" becomes "Orders(1)/items".
    builder =
        name == null
            ? (isSingleEntity
                ? builder.type(entityType)
                : builder.asCollection().type(entityType))
            : (!isContNav
                ? builder.entitySetOrSingletonOrType(name)
                : builder.entitySetOrSingletonOrType(request.getRawODataPath().substring(1)));

    // Olingo's URI helper derives the select list from the entity type, $expand and $select. The
    // entity suffix is added only for a single entity addressed by name.
    builder =
        builder
            .selectList(odata.createUriHelper().buildContextURLSelectList(entityType, expand, select))
            .suffix(isSingleEntity && name != null ? ContextURL.Suffix.ENTITY : null);

    return builder.build();
  }

  /**
   * Return Serialized of Entity Collection.
   *
   * @param uriInfo UriInfo
   * @param responseFormat ContentType
   * @param entityCollection EntityCollection
   * @param odata OData
   * @param serviceMetadata ServiceMetadata
   * @param edmEntityType EdmEntityType
   * @param request ODataRequest
   * @return SerializerResult
   * @throws ODataLibraryException ODataLibraryException
   */
  public static SerializerResult getSerializedEntityCollection(
      final UriInfo uriInfo,
      final ContentType responseFormat,
      final EntityCollection entityCollection,
      final OData odata,
      final ServiceMetadata serviceMetadata,
      final EdmEntityType edmEntityType,
      final ODataRequest request) throws ODataLibraryException {
      // The serializer gets the negotiated OData version list, just like single-entity
      // serialization.
      final ODataSerializer serializer =
          odata.createSerializer(responseFormat, getODataSerializerVersion(request));

      // The service root is added only in absolute URL mode, using the same base URI plus slash as
      // the other context URL builders.
      ContextURL.Builder builder = ContextURL.with();
      if (Properties.getCds().getODataV4().isContextAbsoluteUrl()) {
        try {
          builder = builder.serviceRoot(new URI(request.getRawBaseUri() + SLASH));
        } catch (final URISyntaxException e) {
          throw new UriParserSyntaxException(
                  "Uri syntax Error", e, UriParserSyntaxException.MessageKeys.SYNTAX);
        }
      }
      // The collection context URL is built from the entity type alone, with no entity set name or
      // path.
      final ContextURL contextUrl = builder.type(edmEntityType).asCollection().build();

      // ErrorCallback is called by Olingo when an error occurs while collection content is being
      // written to the output.
      final ODataContentWriteErrorCallback errorCallback = new ErrorCallback();
      // $select, $expand and $count are taken from the parsed URI, so the serializer trims
      // properties and expands navigations the way the request asked.
      final EntityCollectionSerializerOptions opts =
          EntityCollectionSerializerOptions.with()
              .contextURL(contextUrl)
              .writeContentErrorCallback(errorCallback)
              .select(uriInfo.getSelectOption())
              .expand(uriInfo.getExpandOption())
              .count(uriInfo.getCountOption())
              .build();

      return serializer.entityCollection(serviceMetadata, edmEntityType, entityCollection, opts);

  }

  /**
   * Return TargetType of requested resource.
   *
   * @param uriInfo UriInfo
   * @param locale Locale
   * @return EdmType
   * @throws ODataApplicationException ODataApplicationException
   */
  public static EdmType getTargetType(final UriInfo uriInfo, final Locale locale)
      throws ODataApplicationException {
    // A URI with no resource segments has no target type, and null is returned without raising an
    // error.
    final List<UriResource> uriResourceParts = uriInfo.getUriResourceParts();
    if (uriResourceParts.isEmpty()) {
      return null;
    }
    // Only the last segment decides the type, for example the property type for Books(1)/title.
    final UriResource lastResourceSegment =
        uriResourceParts.get(uriInfo.getUriResourceParts().size() - 1);
    return getTargetType(lastResourceSegment, locale);
  }

  /**
   * Set Error Response of OData.
   *
   * @param odataResponse ODataResponse
   * @param cdsResponse CdsODataResponse
   * @param responseFormat ContentType
   * @param odata OData
   * @throws SerializerException SerializerException
   */
  public static void setODataErrorResponse(
      final ODataResponse odataResponse,
      final CdsODataResponse cdsResponse,
      final ContentType responseFormat,
      final OData odata)
      throws SerializerException {
      // Error responses use a serializer made from the response format alone, without version
      // negotiation.
      final ODataSerializer serializer = odata.createSerializer(responseFormat);

      // Copies code, HTTP status, message and target from the CDS response into the Olingo error
      // object that the serializer renders.
      ODataServerError serverError = new ODataServerError();
      serverError.setCode(cdsResponse.getCode());
      serverError.setStatusCode(cdsResponse.getResponseCode());
      serverError.setMessage(cdsResponse.getErrorResponse());
      // The target is converted by MessagesUtils so it fits the OData error format.
      serverError.setTarget(MessagesUtils.getTarget(cdsResponse.getErrorTarget()));
      // Each CDS message becomes an error detail that carries its numeric severity and, when
      // present, its long text URL as annotations.
      if (cdsResponse.getMessages() != null) {
        serverError.setDetails(
          cdsResponse.getMessages().stream()
              .map(
                  m -> {
                      final ODataErrorDetail errorDetail = new ODataErrorDetail();
                      errorDetail.setCode(MessagesUtils.getMessageCode(m));
                      errorDetail.setMessage(m.getMessage());
                      errorDetail.setTarget(MessagesUtils.getTarget(m.getTarget()));
                      final Map<String, Object> additionalProperties = new HashMap<>();
                      additionalProperties.put(
                              "@Common.numericSeverity", m.getSeverity().getNumericSeverity());
                      if (m.getLongTextUrl() != null) {
                        additionalProperties.put("@Common.longtextUrl", m.getLongTextUrl());
                      }
                      errorDetail.setAdditionalProperties(additionalProperties);
                      return errorDetail;
                  })
              .collect(Collectors.toList()));
      }

      // Status and content type are set here because, unlike setODataResponse, this path sets no
      // OData-Version, ETag or messages header.
      odataResponse.setStatusCode(cdsResponse.getResponseCode());
      odataResponse.setContent(serializer.error(serverError).getContent());
      odataResponse.setHeader("Content-Type", responseFormat.toContentTypeString());
  }

  /**
   * @param request  ODataRequest
   * @param response ODataResponse
   * @param content  Response Content
   * @param contentType TypeOfContentTypeToSend
   * @param cdsODataResponse CdsODataResponse
   */
  public static void setODataResponse(
      final ODataRequest request,
      final ODataResponse response,
      final InputStream content,
      final String contentType,
      final CdsODataResponse cdsODataResponse) {
    // Common end of every success path that has a body, setting the payload, content type and the
    // status reported by the CDS response.
    response.setContent(content);
    response.setHeader("Content-Type", contentType);
    response.setStatusCode(cdsODataResponse.getResponseCode());
    // The single negotiated version is reported back in the OData-Version header.
    response.setHeader(
      "OData-Version",
            ODataProcessorHandler.getODataSerializerVersion(request).get(0));

    // The ETag header is added only when the CDS response carries a value.
    if (cdsODataResponse.getEtagValue() != null) {
      response.setHeader("ETag", cdsODataResponse.getEtagValue());
    }
    // Messages go into a header here because the body already holds the result data.
    setSapMessagesHeader(cdsODataResponse, response);
  }

  /**
   * Sets the sap-messages header for successful responses carrying messages.
   *
   * @param cdsODataResponse {@link CdsODataResponse}
   * @param response ODataResponse
   */
    public static void setSapMessagesHeader(
      final CdsODataResponse cdsODataResponse, final ODataResponse response) {
        // Only 2xx responses with a non-null message list get the header; failing responses carry
        // their messages as error details in the body instead.
        if (cdsODataResponse.getResponseCode() >= 200
            && cdsODataResponse.getResponseCode() < 300
            && cdsODataResponse.getMessages() != null) {
            final String sapMessageHeader = MessagesUtils.getSapMessagesHeader(cdsODataResponse.getMessages());
            // An empty header value from MessagesUtils is skipped, so no empty messages header is
            // ever sent.
            if (!StringUtils.isEmpty(sapMessageHeader)) {
               response.setHeader(SAP_MESSAGE, sapMessageHeader);
            }
        }
    }

  /** Method to define error processing. */
  public static void processError(
    final ODataRequest odataRequest,
    final ODataResponse odataResponse,
    final ODataServerError serverError,
    final ContentType responseFormat,
    final OData odata) {
    try {
      // For a ServiceException its error status overrides the status Olingo chose, and the code is
      // cleared so it is derived again from that status below.
      if (serverError.getException() instanceof ServiceException) {
          serverError.setStatusCode(
                  ((ServiceException) serverError.getException())
                          .getErrorStatus()
                          .getHttpStatus());
        serverError.setCode(null);
      }

      if (serverError.getCode() == null) {
          // The code becomes the HttpStatusCode constant name, so 404 gives NOT_FOUND; a
          // NullPointerException raised here or during serialization is handled by the catch
          // below.
          serverError.setCode(HttpStatusCode.fromStatusCode(serverError.getStatusCode()).name());
      }

      // Positive statuses below 500 or at 600 and above are logged at debug level, while 5xx and
      // non-positive statuses are logged as errors. For example, 400 is logged at debug and 503 as
      // an error.
      if (serverError.getStatusCode() > 0
              && (serverError.getStatusCode() < 500 || serverError.getStatusCode() >= 600)) {
          logger.debug(serverError.getMessage(), serverError.getException());
      } else {
          logger.error(serverError.getMessage(), serverError.getException());
      }

      // Renders the error object in the requested format and sets status and content type to
      // match.
      final ODataSerializer serializer = odata.createSerializer(responseFormat);
      odataResponse.setContent(serializer.error(serverError).getContent());
      odataResponse.setStatusCode(serverError.getStatusCode());
      odataResponse.setHeader("Content-Type", responseFormat.toContentTypeString());
    } catch (final SerializerException | NullPointerException e) {
      // Fallback when the error itself cannot be serialized: a fixed JSON error body with status
      // 500 and a JSON content type, whatever format was requested.
      logger.error(
          "{\"error\":{\"code\":null,\"message\":\"An unexpected exception occurred during error processing\"}}",
          e);
      final String responseContent =
          "{\"error\":{\"code\":null,\"message\":\"An unexpected exception occurred during error processing\"}}";
      odataResponse.setContent(
              new ByteArrayInputStream(responseContent.getBytes(Charset.forName("utf-8"))));
      odataResponse.setStatusCode(HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode());
      odataResponse.setHeader("Content-Type", ContentType.APPLICATION_JSON.toContentTypeString());
    }
  }

  /**
   * Return target Type of requested Resource.
   *
   * @param resource UriResource
   * @param locale Locale
   * @return EdmType
   * @throws ODataApplicationException ODataApplicationException
   */
  public static EdmType getTargetType(final UriResource resource, final Locale locale)
      throws ODataApplicationException {
    // Null is returned for any segment kind not listed below.
    EdmType targetType = null;

    if (resource instanceof UriResourceFunction) {

      final UriResourceFunction uriResource = (UriResourceFunction) resource;
      // Function segments are checked for type filters here too, so a function with a cast fails
      // with 501 before its return type is read.
      ODataProcessorHandler.blockTypeFilters(uriResource, locale);
      // Returns the declared type of the function's return value; for collection-valued returns
      // that is the element type, not a collection type.
      targetType = uriResource.getFunction().getReturnType().getType();

    } else if (resource instanceof UriResourceAction) {

      final UriResourceAction uriResource = (UriResourceAction) resource;
      targetType = uriResource.getAction().getReturnType().getType();

    } else if (resource instanceof UriResourceEntitySet) {

      final UriResourceEntitySet uriResource = (UriResourceEntitySet) resource;
      // A collection cast is preferred over an entry cast, and only when neither exists is the
      // set's own entity type used.
      if (uriResource.getTypeFilterOnCollection() != null) {
        targetType = uriResource.getTypeFilterOnCollection();
      } else if (uriResource.getTypeFilterOnEntry() != null) {
        targetType = uriResource.getTypeFilterOnEntry();
      } else {
        targetType = uriResource.getEntityType();
      }

    } else if (resource instanceof UriResourcePrimitiveProperty) {

      final UriResourcePrimitiveProperty uriResource = (UriResourcePrimitiveProperty) resource;
      targetType = uriResource.getProperty().getType();

    } else if (resource instanceof UriResourceNavigation) {

      final UriResourceNavigation uriResource = (UriResourceNavigation) resource;
      // Contained navigations honor type casts in the same order as entity sets, while
      // non-contained navigations always report the navigation's declared type.
      if (uriResource.getProperty().containsTarget()) {
        if (uriResource.getTypeFilterOnCollection() != null) {
          targetType = uriResource.getTypeFilterOnCollection();
        } else if (uriResource.getTypeFilterOnEntry() != null) {
          targetType = uriResource.getTypeFilterOnEntry();
        } else {
            targetType = uriResource.getType();
        }
      } else {
        targetType = uriResource.getType();
      }
    }

    return targetType;
  }

  /** return value map from collection of queryParameterMap. */
  public static Map<String, Object> valueMap(final CdsODataRequest request) {
    // Returns a copy, so callers may add or remove entries without changing the request's own
    // parameter map.
    return new HashMap<>(request.getQueryParameterMap());
  }

  /**
   * get Edm Function.
   *
   * @param lastResourceSegment UriResource
   * @return EdmFunction
   * @throws ODataApplicationException ODataApplicationException
   */
  public static EdmFunction getEdmFunction(final UriResource lastResourceSegment)
      throws ODataApplicationException {
    // The caller must pass a function segment, because the cast fails for any other kind before
    // the null check is reached.
    final EdmFunction edmFunction = ((UriResourceFunction) lastResourceSegment).getFunction();
    // A function segment without a resolved function gives 400 with the localized INVALID_FUNCTION
    // text in the locale from getLocale.
    if (edmFunction == null) {
      final ResourceBundle labels =
          ODataProcessorHandler.getResourceLabel(ODataProcessorHandler.getLocale());
      throw new ODataApplicationException(
          labels.getString("INVALID_FUNCTION"),
          HttpStatusCode.BAD_REQUEST.getStatusCode(),
          ODataProcessorHandler.getLocale());
    }
    return edmFunction;
  }

  /**
   * get Edm Property.
   *
   * @param lastResourceSegment UriResource
   * @return EdmProperty
   * @throws ODataApplicationException ODataApplicationException
   */
  public static EdmProperty getEdmProperty(final UriResource lastResourceSegment)
      throws ODataApplicationException {
    // The caller must pass a primitive property segment; a null property gives 400 with
    // INVALID_PROPERTY.
    final EdmProperty edmProperty = ((UriResourcePrimitiveProperty) lastResourceSegment).getProperty();
    if (edmProperty == null) {
      final ResourceBundle labels =
          ODataProcessorHandler.getResourceLabel(ODataProcessorHandler.getLocale());
      throw new ODataApplicationException(
          labels.getString("INVALID_PROPERTY"),
          HttpStatusCode.BAD_REQUEST.getStatusCode(),
          ODataProcessorHandler.getLocale());
    }
    return edmProperty;
  }

  /**
   * get edm action.
   *
   * @param uriInfo UriInfo
   * @return EdmAction
   * @throws ODataApplicationException ODataApplicationException
   */
  public static EdmAction getEdmAction(final UriInfo uriInfo) throws ODataApplicationException {

    EdmAction edmAction = null;
    final List<UriResource> uriResourceParts = uriInfo.getUriResourceParts();
    // Null for a URI with no segments, so an empty path falls through to the 400 below.
    final UriResource lastResourceSegment =
        !uriResourceParts.isEmpty() ? uriResourceParts.get(uriResourceParts.size() - 1) : null;
    // Only a last segment that is an action yields an action; any other kind leaves edmAction null
    // and leads to 400 with INVALID_ACTION.
    if (null != lastResourceSegment && lastResourceSegment instanceof UriResourceAction) {
      edmAction = ((UriResourceAction) lastResourceSegment).getAction();
    }
    if (edmAction == null) {
      final ResourceBundle labels =
          ODataProcessorHandler.getResourceLabel(ODataProcessorHandler.getLocale());
      throw new ODataApplicationException(
          labels.getString("INVALID_ACTION"),
          HttpStatusCode.BAD_REQUEST.getStatusCode(),
          ODataProcessorHandler.getLocale());
    }
    return edmAction;
  }

  /**
   * Return serialized result of CDS response for Unbound and Bound action or functions.
   *
   * @param request ODataRequest
   * @param uriInfo UriInfo
   * @param deserializer ODataDeserializer
   * @param edmOperation EdmOperation
   * @param dataProvider {@link DataProvider}
   * @param requestData {@link CdsRequestData}
   * @param entityName String
   * @param serviceMetadata ServiceMetadata
   * @return {@link CdsODataResponse}
   * @throws ODataApplicationException ODataApplicationException
   */
  public static CdsODataResponse getCdsResponseForOperations(
      final ODataRequest request,
      final UriInfo uriInfo,
      final ODataDeserializer deserializer,
      final EdmOperation edmOperation,
      final DataProvider dataProvider,
      final CdsRequestData requestData,
      final String entityName,
      ServiceMetadata serviceMetadata)
      throws ODataApplicationException {
      // Wraps the Olingo request in a CDS request for the target service, so the data provider can
      // dispatch the operation.
      final CdsODataRequest cdsReq =
          new CdsODataRequestImpl(
              request,
              requestData.getCdsService(),
              uriInfo,
              null);
      // A Supplier cannot throw checked exceptions, so ODataApplicationException is wrapped in
      // ServiceException inside the lambda.
      Supplier<CdsODataResponse> cdsODataResponse = () -> {
          try {
              return dataProvider.processOperationRequest(
                      cdsReq, requestData.getRuntime(), edmOperation, deserializer, entityName, serviceMetadata);
          } catch (ODataApplicationException e) {
              throw new ServiceException(e);
          }
      };
      // The operation runs inside a change set context, so its work takes part in a transaction.
      return runInReqContextIfNecessary(cdsODataResponse, requestData.getRuntime());
  }

  /**
   * Runs the supplier in the current change set context if there is one, and otherwise opens a new
   * one through the runtime and returns the supplier's result from it.
   */
  public static <T> T runInReqContextIfNecessary(Supplier<T> supplier, CdsRuntime runtime) {
      // Nested calls therefore join the outer change set and do not open a second one.
      return ChangeSetContextImpl.getCurrent() == null
              ? runtime.runInChangeSetContext((ChangeSetContext transactionalContext) -> supplier.get())
              : supplier.get();
  }

  /**
   * Return Root EntityType or Nested EntityType with keys.
   *
   * @param qualifiedEntityName String
   * @param uriResources List of UriResource
   * @param locale Locale
   * @param isCreate boolean
   * @return {@link StructuredType}.
   */
  public static StructuredType<?> handleNavigationPaths(
      final String qualifiedEntityName,
      final List<UriResource> uriResources,
      final Locale locale,
      final boolean isCreate) {

      // Builds a CQL path starting at the root entity. Each navigation adds a step and each key
      // predicate adds a matching filter, so Orders(1)/items(2) becomes Orders matching ID 1, then
      // items matching ID 2.
      final StructuredType<?> root = CQL.entity(qualifiedEntityName);
      StructuredType<?> parent = root;
      List<EdmKeyPropertyRef> keyRefs;
      List<UriParameter> keyPreds;
      // Counts the segments so the last one can be recognized in create mode.
      int i = 0;
      // Iterate resource parts for navigation resolution
    try {
      for (UriResource resource : uriResources) {

              // Entity set segments filter by their keys, except in create mode when the entity
              // set is the last segment. For POST /Orders nothing is added and the unfiltered root
              // is returned.
              if (!(resource instanceof UriResourceEntitySet) || (isCreate && i == uriResources.size() - 1)) {
                  if (resource instanceof UriResourceNavigation) {
                      UriResourceNavigation nav = ((UriResourceNavigation) resource);
                      keyPreds = nav.getKeyPredicates();
                      // A navigation's target type is its entity type, which supplies the key
                      // property references used to type the predicate values.
                      final EdmEntityType edmType = (EdmEntityType) getTargetType(resource, locale);
                      // Without a type the key list is empty, so each predicate value is converted
                      // with a null type.
                      keyRefs = (edmType != null) ? edmType.getKeyPropertyRefs() : new ArrayList<>();

                      parent = parent.to(nav.getSegmentValue());
                      // In create mode the last navigation gets no key filter, because the new
                      // entity does not exist yet. POST Orders(1)/items gives Orders matching ID 1
                      // to items with no filter on items.
                      if (!isCreate || i != uriResources.size() - 1) {
                          parent = parent.matching(getFilterKeys(keyPreds, keyRefs));
                      }
                  }
              } else {
                  UriResourceEntitySet entitySet = (UriResourceEntitySet) resource;
                  keyPreds = entitySet.getKeyPredicates();
                  keyRefs = entitySet.getEntityType().getKeyPropertyRefs();
                  parent = parent.matching(getFilterKeys(keyPreds, keyRefs));
              }
              i++;
      }
    } catch (ODataApplicationException oDataAppExcep) {
        logger.error(oDataAppExcep.getMessage(), oDataAppExcep);
        return null;
    }

      return parent;
  }

  /**
   * @param keyPreds key predicates of the resource
   * @param keyRefs key property references of the entity type
   * @return key predicates mapped with key value pairs.
   */
  private static Map<String, Object> getFilterKeys(
      List<UriParameter> keyPreds, List<EdmKeyPropertyRef> keyRefs) {
    // Maps each key name to its EDM type; Collectors.toMap throws IllegalStateException if two key
    // references share a name.
    Map<String, EdmType> elementTypes = keyRefs.stream().collect(Collectors.toMap(k -> k.getName(), k -> k.getProperty().getType()));
    Map<String, Object> keys = new HashMap<>();
    for (UriParameter uriParam : keyPreds) {
        final String name = uriParam.getName();
        // The predicate text from the URI is converted to the key's EDM type, so ID=5 on an Int32
        // key gives a number instead of the string "5".
        final Object value =
            TypeConverterUtils.convertToType(elementTypes.get(name), uriParam.getText());
        // The map is keyed by predicate names, so it matches on exactly the keys given in the URI.
        keys.put(name, value);
    }
    return keys;
  }

  /**
   * Add column List based on url's property resources.
   *
   * @param select select statement to restrict
   * @param uriResources resource parts of the url
   * @throws ODataApplicationException ODataApplicationException
   */
  public static void handlePrimitives(Select<?> select, List<UriResource> uriResources)
      throws ODataApplicationException {

    // Null for an empty segment list, which leaves the select unchanged.
    final UriResource lastResourceSegment =
        !uriResources.isEmpty() ? uriResources.get(uriResources.size() - 1) : null;

    // Only a trailing primitive property segment narrows the select to that one column, so
    // Books(1)/title selects only title.
    if (lastResourceSegment != null && lastResourceSegment instanceof UriResourcePrimitiveProperty) {
      final EdmProperty edmProperty = getEdmProperty(lastResourceSegment);
      select.columns(new CqnSelectListItem[] {CQL.get(edmProperty.getName())});
    }
  }
}
