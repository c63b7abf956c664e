/*
 * Wraps one Olingo OData request with its parsed URI and content type, and turns them into the
 * views that request processing needs. The constructor copies all query options into a
 * name-to-text map. The body map, correlation id, locale, temporal range and Prefer return
 * preference are each computed on first access and cached in a field. Body extraction picks a
 * RequestBodyExtractor method from the last typed URI resource, the HTTP method and the content
 * type, then renames keys through an EdmxFlavourMapper against the CDS entity or the operation
 * parameters. Entity lookup walks the URI resource parts to the last entity set, singleton or
 * navigation and maps its EDM type to a CDS entity.
 */
package com.sap.cds.adapter.odata.v4.processors.request;

import com.sap.cds.adapter.odata.v4.CdsRequestGlobals;
import com.sap.cds.adapter.odata.v4.utils.EdmUtils;
import com.sap.cds.adapter.odata.v4.utils.ODataUtils;
import com.sap.cds.adapter.odata.v4.utils.mapper.EdmxFlavourMapper;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.CorrelationIdUtils;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.LocaleUtils;
import com.sap.cds.services.utils.TemporalRangeUtils;
import com.sap.cds.services.utils.model.CdsAnnotations;

import java.io.Reader;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpHeader;
import org.apache.olingo.commons.api.http.HttpMethod;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.prefer.Preferences;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;
import org.apache.olingo.server.api.uri.UriResourceKind;
import org.apache.olingo.server.api.uri.UriResourceNavigation;
import org.apache.olingo.server.api.uri.UriResourcePartTyped;

public class CdsODataRequest implements ParameterInfo {
  /**
   * Key whose presence in the body map marks the payload as a delta collection, as tested by
   * isDeltaCollection.
   */
  public static final String DELTA = "cds.delta";
  public static final String DELTA_UPSERT = "cds.upsert";
  public static final String DELTA_DELETE = "cds.delete";

  private final CdsRequestGlobals globals;
  private final EdmxFlavourMapper edmxFlavourMapper;
  private final EdmUtils edmUtils;

  private final ODataRequest odataRequest;
  private final UriInfo uriInfo;
  private final ContentType requestFormat;
  /**
   * Filled once in the constructor and returned by getQueryParams as this same map, not a copy.
   */
  private final Map<String, String> queryParameters = new HashMap<>();

  /**
   * Lazily computed caches where null means not yet computed; for validFrom and validTo, a null
   * result is computed again on the next call.
   */
  private Map<String, Object> bodyMap;
  private String correlationId;
  private Locale locale;
  private Instant validFrom;
  private Instant validTo;
  private Preferences.Return returnPreference;

  public CdsODataRequest(
      ODataRequest odataRequest,
      UriInfo uriInfo,
      ContentType requestFormat,
      CdsRequestGlobals globals) {
    this.odataRequest = odataRequest;
    this.uriInfo = uriInfo;
    this.requestFormat = requestFormat;
    this.globals = globals;
    this.edmxFlavourMapper = EdmxFlavourMapper.create(globals.getEdmxFlavour(), true);
    this.edmUtils = new EdmUtils(globals);

    // System options are put before custom options, so a custom option with the same name
    // overwrites the system one.
    Stream.concat(
            uriInfo.getSystemQueryOptions().stream(), uriInfo.getCustomQueryOptions().stream())
        .forEach(query -> queryParameters.put(query.getName(), query.getText()));
  }

  public ODataRequest getODataRequest() {
    return odataRequest;
  }

  public UriInfo getUriInfo() {
    return uriInfo;
  }

  /**
   * Takes the final URI segment whatever its kind; an empty segment list makes get(-1) throw
   * IndexOutOfBoundsException.
   */
  public UriResource getLastResource() {
    List<UriResource> resources = uriInfo.getUriResourceParts();
    return resources.get(resources.size() - 1);
  }

  /**
   * Scans backwards so the last typed segment wins; for a path ending in $count or $value, this
   * skips back to the typed segment before it, and it returns null when no segment is typed.
   */
  public UriResourcePartTyped getLastTypedResource() {
    List<UriResource> resources = uriInfo.getUriResourceParts();
    for (int i = resources.size() - 1; i >= 0; i--) {
      UriResource resource = resources.get(i);
      if (resource instanceof UriResourcePartTyped) {
        return (UriResourcePartTyped) resource;
      }
    }

    return null;
  }

  /**
   * Walks forward and keeps the last entity set, singleton or navigation seen, stopping at the
   * first other kind; for /Orders(1)/items/price the walk stops at price and returns items.
   * Skipped navigations leave the previous resource in place, and the result is null if the first
   * segment is of another kind.
   */
  public UriResourcePartTyped getLastEntityResource(boolean includeContainment) {
    UriResource lastEntityResource = null;

    for (UriResource resource : uriInfo.getUriResourceParts()) {
      if (resource.getKind() == UriResourceKind.entitySet
          || resource.getKind() == UriResourceKind.singleton) {
        lastEntityResource = resource;
      } else if (resource.getKind() == UriResourceKind.navigationProperty) {
        if (!includeContainment
            && (((UriResourceNavigation) resource).getProperty().containsTarget()
                || edmUtils.getEdmBindingTarget((EdmEntityType) ((UriResourcePartTyped) resource).getType())
                    == null)) {
          // skip contained navigations and navigations without a binding target
          continue;
        }

        lastEntityResource = resource;
      } else {
        break;
      }
    }

    return (UriResourcePartTyped) lastEntityResource;
  }

  /**
   * Uses containment navigations too, so a contained child resolves to its own CDS entity rather
   * than its parent.
   */
  public CdsEntity getLastEntity() {
    String qualifiedName =
        edmUtils.getCdsEntityName((EdmEntityType) getLastEntityResource(true).getType());
    return globals.getModel().getEntity(qualifiedName);
  }

  /**
   * Extraction and remapping run only once; later calls return the same map instance.
   */
  public Map<String, Object> getBodyMap() {
    if (bodyMap == null) {
      bodyMap = remapBodyMap(extractBodyMap());
    }

    return bodyMap;
  }

  public boolean isDeltaCollection() {
    return getBodyMap().containsKey(DELTA);
  }

  private Map<String, Object> extractBodyMap() {
    UriResourcePartTyped lastResource = getLastTypedResource();
    RequestBodyExtractor bodyExtractor =
        new RequestBodyExtractor(globals, odataRequest, requestFormat);

    // Function parameters come from the URI, not from a request body, so no content type is
    // checked for them.
    if (lastResource.getKind() == UriResourceKind.function) {
      return bodyExtractor.extractBodyFromFunctionParameters(lastResource, getUriInfo());
    }

    // Actions reject a PDF body before any property-based extraction is tried.
    if (lastResource.getKind() == UriResourceKind.action
        && requestFormat != null && requestFormat.isCompatible(ContentType.create("application/pdf"))) {
      throw new ErrorStatusException(CdsErrorStatuses.UNSUPPORTED_CONTENT_TYPE, requestFormat);
    }

    Optional<EdmProperty> edmProperty = edmUtils.getEdmProperty(lastResource);

    // DELETE is dispatched before the content type check, so a DELETE without a body content type
    // is still accepted.
    if (odataRequest.getMethod().equals(HttpMethod.DELETE)) {
      return bodyExtractor.extractBodyFromProperty(edmProperty, lastResource);
    } else if (isPatchEntitySet(lastResource)) {
      String qualifiedName =
          edmUtils.getCdsEntityName((EdmEntityType) getLastEntityResource(true).getType());
      CdsEntity entity = globals.getModel().getEntity(qualifiedName);

      if (CdsAnnotations.UPDATABLE_DELTA.isTrue(entity)) {
        return bodyExtractor.extractDeltaCollectionFromValue(lastResource, getResponseType());
      }
      throw new ErrorStatusException(CdsErrorStatuses.ENTITY_NOT_DELTA_UPDATABLE, qualifiedName);
    }

    // From here on the body format decides the extractor, so a missing content type is an error.
    if (requestFormat == null) {
      throw new ErrorStatusException(CdsErrorStatuses.MISSING_CONTENT_TYPE);
    }

    // Plain text and JSON are parsed structurally only when the target is not a stream property;
    // stream properties and all other formats fall through to binary extraction.
    if (requestFormat.isCompatible(ContentType.TEXT_PLAIN) && !EdmUtils.isEdmStream(edmProperty)) {
      return bodyExtractor.extractBodyFromPrimitiveValue(edmProperty, lastResource);
    } else if (requestFormat.isCompatible(ContentType.APPLICATION_JSON)
        && !EdmUtils.isEdmStream(edmProperty)) {
      return bodyExtractor.extractBodyFromJson(edmProperty, lastResource, getResponseType());
    }

    // A charset is set only when the addressed CDS element's Java media type is Reader, i.e.
    // character content, and is then taken from the request content type. Otherwise it stays null
    // for raw binary.
    Charset charset = null;
    if (edmProperty.isPresent()) {
      CdsEntity entity = getLastEntity();
      String elementName = edmxFlavourMapper.remap(edmProperty.get().getName(), entity);
      CdsType type = entity.getElement(elementName).getType();
      if (type.isSimple()
          && CdsBaseType.cdsJavaMediaType(type.as(CdsSimpleType.class).getType())
              == Reader.class) {
        charset = ODataUtils.getCharset(requestFormat);
      }
    }

    return bodyExtractor.extractBodyFromBinaryValue(edmProperty, lastResource, charset);
  }

  /**
   * True for PATCH /Books but false for PATCH /Books(1), since only the former has no key
   * predicates.
   */
  private boolean isPatchEntitySet(UriResourcePartTyped lastResource) {
    return odataRequest.getMethod().equals(HttpMethod.PATCH)
        && lastResource.getKind() == UriResourceKind.entitySet
        && ((UriResourceEntitySet) lastResource).getKeyPredicates().isEmpty();
  }

  /**
   * For operations, only values of structured parameters are remapped, each as a single map or a
   * list of maps, and the other keys are left untouched. All other bodies are remapped against the
   * last entity.
   */
  private Map<String, Object> remapBodyMap(Map<String, Object> bodyMap) {
    UriResource lastResource = getLastTypedResource();
    if (lastResource.getKind() == UriResourceKind.function
        || lastResource.getKind() == UriResourceKind.action) {
      CdsDefinition operation = edmUtils.getCdsOperation(this);
      Map<String, CdsType> parameters = edmUtils.getCdsOperationParameters(operation);

      for (String key : bodyMap.keySet()) {
        CdsType parameterType = parameters.get(key);
        if (parameterType instanceof CdsStructuredType) {
          Object value = bodyMap.get(key);
          if (value instanceof Map) {
            edmxFlavourMapper.remap(
                (Map<String, Object>) value, parameterType.as(CdsStructuredType.class));
          } else if (value instanceof List) {
            edmxFlavourMapper.remap(
                (List<Map<String, Object>>) value, parameterType.as(CdsStructuredType.class));
          }
        }
      }

      return bodyMap;
    }

    return edmxFlavourMapper.remap(bodyMap, getLastEntity());
  }

  /**
   * Null when no URI segment is typed.
   */
  public EdmType getResponseType() {
    UriResourcePartTyped lastResource = getLastTypedResource();
    if (lastResource != null) {
      return lastResource.getType();
    }

    return null;
  }

  /**
   * Parsed from the Prefer header once and cached; stays null if the header has no return
   * preference.
   */
  public Preferences.Return getReturnPreference() {
    if (returnPreference == null) {
      returnPreference =
          globals
              .getOData()
              .createPreferences(odataRequest.getHeaders(HttpHeader.PREFER))
              .getReturn();
    }

    return returnPreference;
  }

  public boolean hasApply() {
    // Guards against a null UriInfo before reading the $apply option.
    return getUriInfo() != null && getUriInfo().getApplyOption() != null;
  }

  public String getCorrelationId() {
    if (correlationId == null) {
      correlationId = CorrelationIdUtils.getOrGenerateCorrelationId(this);
    }

    return correlationId;
  }

  public String getHeader(String id) {
    return odataRequest.getHeader(id);
  }

  @Override
  public Map<String, String> getHeaders() {
    // Builds a single-valued view by resolving each header name through getHeader.
    return odataRequest.getAllHeaders().entrySet().stream()
        .collect(Collectors.toMap(Entry::getKey, e -> getHeader(e.getKey())));
  }

  public String getQueryParameter(String key) {
    return queryParameters.get(key);
  }

  public Map<String, String> getQueryParams() {
    return queryParameters;
  }

  @Override
  public Locale getLocale() {
    // Combines the sap-locale and sap-language query parameters with the Accept-Language and
    // x-sap-request-language headers, under the CDS properties of the runtime environment.
    if (locale == null) {
      locale =
          new LocaleUtils(globals.getRuntime().getEnvironment().getCdsProperties())
              .getLocale(
                  getQueryParameter("sap-locale"),
                  getHeader(HttpHeader.ACCEPT_LANGUAGE),
                  getQueryParameter("sap-language"),
                  getHeader("x-sap-request-language"));
    }

    return locale;
  }

  public Instant getValidFrom() {
    if (validFrom == null) {
      initTemporalRange();
    }

    return validFrom;
  }

  public Instant getValidTo() {
    if (validTo == null) {
      initTemporalRange();
    }

    return validTo;
  }

  /**
   * One call fills both bounds: element 0 becomes validFrom and element 1 becomes validTo.
   */
  private void initTemporalRange() {
    Instant[] range =
        TemporalRangeUtils.getTemporalRanges(
            getQueryParameter("sap-valid-from"),
            getQueryParameter("sap-valid-to"),
            getQueryParameter("sap-valid-at"));

    validFrom = range[0];
    validTo = range[1];
  }
}
