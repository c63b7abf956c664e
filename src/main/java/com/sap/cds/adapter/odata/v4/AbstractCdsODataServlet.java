/*
 * Serves OData V4 requests for CDS application services: each request runs inside a runtime
 * request context, where the path info is matched to a registered service path. An EDM is then
 * built, from the EDMX provider or from the service definition when the provider has none, and an
 * Olingo handler with three registered processors answers the request. Per-request state lives in
 * a CdsRequestGlobals shared with the main processor, including a flag for a change set left open,
 * which the finally block closes. Service exceptions and other failures become an OData JSON error
 * body.
 */
package com.sap.cds.adapter.odata.v4;

import com.google.common.annotations.VisibleForTesting;
import com.sap.cds.adapter.edmx.EdmxI18nProvider;
import com.sap.cds.adapter.edmx.EdmxProvider;
import com.sap.cds.adapter.odata.v4.metadata.CustomMetadataProcessor;
import com.sap.cds.adapter.odata.v4.metadata.CustomServiceDocumentProcessor;
import com.sap.cds.adapter.odata.v4.metadata.ODataExtendedEdmProvider;
import com.sap.cds.adapter.odata.v4.metadata.SimpleETagSupport;
import com.sap.cds.adapter.odata.v4.metadata.cds.CdsServiceEdmProvider;
import com.sap.cds.adapter.odata.v4.metadata.provider.LocalizingEdmxProviderWrapper;
import com.sap.cds.adapter.odata.v4.processors.OlingoProcessor;
import com.sap.cds.adapter.odata.v4.utils.QueryLimitUtils;
import com.sap.cds.adapter.odata.v4.utils.mapper.EdmxFlavourMapper;
import com.sap.cds.reflect.CdsDefinitionNotFoundException;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.changeset.ChangeSetContextSPI;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.ODataUtils;
import com.sap.cds.services.utils.StringUtils;
import com.sap.cds.services.utils.path.CdsServicePath;
import com.sap.cds.services.utils.path.UrlResourcePathBuilder;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.olingo.commons.api.edm.provider.CsdlEdmProvider;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataHttpHandler;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.etag.ServiceMetadataETagSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractCdsODataServlet extends HttpServlet {

  private static final Logger logger = LoggerFactory.getLogger(AbstractCdsODataServlet.class);
  private static final String UNEXPECTED_ERROR_MESSAGE =
      "An unexpected error occurred during servlet processing";

  private final CdsRuntime runtime;
  private final String adapterBasePath;
  /**
   * Maps each service base path for the protocol key to the application service served there; it
   * is computed once, at construction.
   */
  private final Map<String, ApplicationService> servicePaths;
  private final Supplier<EdmxProvider> edmxProviderSupplier;
  private final EdmxFlavourMapper.EdmxFlavour edmxFlavour;

  public AbstractCdsODataServlet(
      CdsRuntime runtime,
      String adapterBasePath,
      EdmxFlavourMapper.EdmxFlavour edmxFlavour,
      String protocolKey,
      Supplier<EdmxProvider> edmxProviderSupplier) {
    this.runtime = runtime;
    this.adapterBasePath = adapterBasePath;
    this.servicePaths = CdsServicePath.basePaths(runtime, protocolKey);
    this.edmxProviderSupplier = edmxProviderSupplier;
    this.edmxFlavour = edmxFlavour;
    QueryLimitUtils.initialize(runtime);
  }

  @Override
  protected void service(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {

    // Read outside the request context so the locale is still available for error messages when
    // the context run itself fails.
    final ParameterInfo parameterInfo = runtime.getProvidedParameterInfo();
    final Locale locale = parameterInfo.getLocale();
    // Created outside the lambda so the finally block can still read it after the request context
    // has ended.
    AtomicBoolean unclosedChangeSetTracker = new AtomicBoolean();

    try {
      runtime
          .requestContext()
          .parameters(parameterInfo)
          .run(
              context -> {
                CdsRequestGlobals requestGlobals =
                    new CdsRequestGlobals(
                        runtime, context.getModel(), unclosedChangeSetTracker, edmxFlavour);

                String pathInfo = req.getPathInfo();
                // getPathInfo is null when the request targets the servlet mapping itself with
                // nothing after it.
                if (pathInfo == null) {
                  throw new ErrorStatusException(CdsErrorStatuses.INVALID_URI_RESOURCE);
                }

                final MutablePair<ApplicationService, String> serviceInfo =
                    extractServiceInfo(pathInfo);
                final ApplicationService applicationService = serviceInfo.getLeft();
                CdsService serviceDefinition = null;
                // A service with no model definition is reported as 404 rather than as a server
                // error.
                try {
                  serviceDefinition = applicationService.getDefinition();
                } catch (CdsDefinitionNotFoundException ex) {
                  throw new ErrorStatusException(ErrorStatuses.NOT_FOUND);
                }
                fillCdsEntityNamesMap(requestGlobals, serviceDefinition);
                final String serviceName = serviceDefinition.getQualifiedName();
                final String servicePath = serviceInfo.getRight();
                requestGlobals.setApplicationService(applicationService);
                final LocalizingEdmxProviderWrapper edmxProvider =
                    new LocalizingEdmxProviderWrapper(
                        edmxProviderSupplier.get(),
                        runtime.getProvider(EdmxI18nProvider.class),
                        locale);

                CsdlEdmProvider edm = edmxProvider.getEdmProvider(serviceName);
                // No prepared EDMX for this service, so the EDM is derived from the CDS service
                // definition in the configured flavour.
                if (edm == null) {
                  edm = new CdsServiceEdmProvider(serviceDefinition, requestGlobals.getEdmxFlavour());
                }
                edm = ODataExtendedEdmProvider.wrap(edm);

                final OData odata = OData.newInstance();
                // The metadata ETag comes from the same provider as the EDMX, so $metadata
                // validation matches the served document.
                final ServiceMetadataETagSupport etagSupport =
                    new SimpleETagSupport(edmxProvider.getETag(serviceName));
                final ServiceMetadata serviceMetadata =
                    odata.createServiceMetadata(edm, Collections.emptyList(), etagSupport);
                requestGlobals.setOData(odata);
                requestGlobals.setServiceMetadata(serviceMetadata);

                ODataHttpHandler odataHandler = odata.createHandler(serviceMetadata);
                odataHandler.register(new OlingoProcessor(requestGlobals));
                odataHandler.register(new CustomServiceDocumentProcessor(runtime));
                odataHandler.register(new CustomMetadataProcessor(edmxProvider, serviceName));
                // Olingo reads this attribute to split the service root from the resource path, so
                // it must be set before process is called.
                req.setAttribute(
                    "requestMapping", getRequestMappingUrl(req, adapterBasePath, servicePath));
                odataHandler.process(req, resp);
              });
    } catch (ServiceException e) {
      int httpStatus = e.getErrorStatus().getHttpStatus();
      // Only 5xx statuses are logged as errors; client errors such as 404 are logged at debug
      // level.
      if (httpStatus >= 500 && httpStatus < 600) {
        logger.error(UNEXPECTED_ERROR_MESSAGE, e);
      } else {
        logger.debug(UNEXPECTED_ERROR_MESSAGE, e);
      }

      writeErrorResponse(req, resp, httpStatus, e.getLocalizedMessage(locale));
    } catch (Exception e) {
      logger.error(UNEXPECTED_ERROR_MESSAGE, e);

      // Non-service exceptions always answer 500 with the generic localized server error text, not
      // the exception message.
      writeErrorResponse(
          req,
          resp,
          HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          new ErrorStatusException(ErrorStatuses.SERVER_ERROR).getLocalizedMessage(locale));
    } finally {
      ChangeSetContext changeSetContext = ChangeSetContext.getCurrent();
      // Closes only when the tracker was set and a change set context is still current on this
      // thread; close failures are logged, not rethrown.
      if (unclosedChangeSetTracker.get() && changeSetContext != null) {
        logger.warn("Closing a detected unclosed ChangeSet Context");
        try {
          ((ChangeSetContextSPI) changeSetContext).close();
        } catch (Exception e) {
          logger.error(e.getMessage(), e);
        }
      }
    }
  }

  /**
   * Returns the absolute service root URL: scheme, user info, host and port of the request URL
   * plus context path, adapter base path and service path.
   */
  @VisibleForTesting
  static String getRequestMappingUrl(
      HttpServletRequest request, String adapterBasePath, String servicePath) {
    final String contextPath = request.getContextPath();
    final String originalPath = request.getRequestURI();
    final String newPath =
        UrlResourcePathBuilder.path(contextPath, adapterBasePath, servicePath)
            .build()
            .getPath();

    // Fast path: context "/app", base "/odata/v4" and service "admin" give "/app/odata/v4/admin",
    // which "/app/odata/v4/admin/Books" starts with.
    if (originalPath.startsWith(newPath)) {
      return rebuildUrl(request, newPath);
    }

    // Otherwise the request may encode segments: each expected segment is compared with the
    // decoded request segment and the raw request segment is kept, so service "my service" keeps
    // "my%20service"; a missing or different segment throws INVALID_URI_RESOURCE.
    String remainderOfPath = originalPath.substring(contextPath.length());
    List<String> result = new ArrayList<>();
    result.add(contextPath);

    Iterator<String> segments = splitPathSegments(remainderOfPath).iterator();
    Stream.concat(splitPathSegments(adapterBasePath), splitPathSegments(servicePath))
        .forEach(
            s -> {
              if (segments.hasNext()) {
                String next = segments.next();
                if (s.equals(URLDecoder.decode(next, StandardCharsets.UTF_8))) {
                  result.add(next);
                  return;
                }
              }
              throw new ErrorStatusException(CdsErrorStatuses.INVALID_URI_RESOURCE);
            });

    return rebuildUrl(request, UrlResourcePathBuilder.path(result.toArray(new String[] {})).build().getPath());
  }

  /**
   * Resolves the path against the request's scheme, user info, host and port, dropping query and
   * fragment; syntax errors become a ServiceException, which service reports with its status.
   */
  private static String rebuildUrl(HttpServletRequest request, String path) {
    try {
      URI original = URI.create(request.getRequestURL().toString());
      return new URI(original.getScheme(),
          original.getUserInfo(),
          original.getHost(),
          original.getPort(), null, null, null)
        .resolve(path)
        .toURL()
        .toString();
    } catch (URISyntaxException | MalformedURLException e) {
      throw new ServiceException(e);
    }
  }

  private static Stream<String> splitPathSegments(String from) {
    // Splitting "/odata/v4" gives "", "odata", "v4"; dropWhile removes only the leading blanks, so
    // empty segments inside the path stay.
    return Stream.of(from.split("/")).dropWhile(String::isBlank);
  }

  /**
   * Records entities whose OData name differs from the CDS name, keyed by qualifier plus "." plus
   * OData name and mapped to qualifier plus "." plus CDS name; names that need no translation are
   * skipped.
   */
  private void fillCdsEntityNamesMap(
      CdsRequestGlobals requestGlobals, CdsService serviceDefinition) {
    serviceDefinition
        .entities()
        .forEach(
            entity -> {
              String cdsName = entity.getName();
              String edmName = ODataUtils.toODataName(cdsName);
              if (!edmName.equals(cdsName)) {
                String key = entity.getQualifier() + "." + edmName;
                String value = entity.getQualifier() + "." + cdsName;
                requestGlobals.getCdsEntityNames().put(key, value);
              }
            });
  }

  /**
   * Builds the JSON by hand with the HTTP status as the code string, for example "404", and sets
   * OData-Version from the request's OData-Version and OData-MaxVersion headers.
   */
  private void writeErrorResponse(
      HttpServletRequest req, HttpServletResponse resp, int httpStatus, String message)
      throws IOException {

    /*
     * Error response body in the OData JSON error format.
     */
    String escapedMessage =
        message == null
            ? null
            : message.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    String responseContent = "{\"error\":{\"code\":\"" + httpStatus + "\",\"message\":\"" + escapedMessage + "\"}}";
    resp.setHeader("Content-Type", ContentType.APPLICATION_JSON.toContentTypeString());
    resp.setHeader(
        "OData-Version",
        com.sap.cds.adapter.odata.v4.utils.ODataUtils.getODataVersion(
            req.getHeader("OData-Version"), req.getHeader("OData-MaxVersion")));
    resp.setStatus(httpStatus);
    resp.getWriter().println(responseContent);
  }

  private MutablePair<ApplicationService, String> extractServiceInfo(String pathInfo) {
    if (pathInfo.trim().isEmpty()) {
      throw new ErrorStatusException(ErrorStatuses.NOT_FOUND);
    }

    // Leading and trailing slashes are stripped, so "/admin/Books/" becomes "admin/Books".
    String path = StringUtils.trim(pathInfo.trim(), '/');
    // Keys are tried longest first and must match whole segments: with "admin" and "admin/v2",
    // path "admin/v2/Books" picks "admin/v2", and "administration/X" matches neither.
    Optional<String> servicePathKey =
        servicePaths.keySet().stream()
            .sorted((a, b) -> -1 * Integer.compare(a.length(), b.length()))
            .filter(p -> path.equals(p) || path.startsWith(p + "/"))
            .findFirst();
    if (servicePathKey.isPresent()) {
      String servicePath = servicePathKey.get();
      ApplicationService service = servicePaths.get(servicePath);
      if (service != null) {
        return MutablePair.of(service, servicePath);
      }
    }

    // No registered path matched, or its service entry is null.
    throw new ErrorStatusException(CdsErrorStatuses.SERVICE_NOT_FOUND, path);
  }
}
