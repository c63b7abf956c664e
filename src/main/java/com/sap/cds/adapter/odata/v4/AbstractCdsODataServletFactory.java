/*
 * Creates the servlet and its URL mappings for an OData adapter from runtime configuration: the
 * protocol key selects the served services, the config function supplies the enabled flag and base
 * path, and the servlet function builds the servlet for that base path. setCdsRuntime must be
 * called before any other method, since all of them read the runtime. getServletPath describes
 * each service's URL tree and marks which paths and HTTP methods are public.
 */
package com.sap.cds.adapter.odata.v4;

import com.sap.cds.adapter.ServletAdapterFactory;
import com.sap.cds.adapter.UrlResourcePath;
import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeAware;
import com.sap.cds.services.utils.ODataUtils;
import com.sap.cds.services.utils.path.CdsResourcePath;
import com.sap.cds.services.utils.path.CdsServicePath;
import com.sap.cds.services.utils.path.UrlPathUtil;
import com.sap.cds.services.utils.path.UrlResourcePathBuilder;

import jakarta.servlet.Servlet;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;

/** ServletFactory implementation based on OData capabilities and how the endpoints map to services. */
abstract class AbstractCdsODataServletFactory implements ServletAdapterFactory, CdsRuntimeAware {

  private final String protocolKey;
  private final Function<CdsRuntime, CdsProperties.Servlet> configProvider;
  private final BiFunction<CdsRuntime, String, Servlet> servletProvider;
  /**
   * Set through CdsRuntimeAware after construction and null until then.
   */
  private CdsRuntime runtime;

  AbstractCdsODataServletFactory(String protocolKey, Function<CdsRuntime, CdsProperties.Servlet> configProvider, BiFunction<CdsRuntime, String, Servlet> servletProvider) {
    this.protocolKey = protocolKey;

    this.configProvider = configProvider;
    this.servletProvider = servletProvider;
  }

  @Override
  public void setCdsRuntime(CdsRuntime runtime) {
    this.runtime = runtime;
  }

  @Override
  public Object create() {
    return servletProvider.apply(runtime, getBasePath());
  }

  @Override
  public boolean isEnabled() {
    return configProvider.apply(runtime).isEnabled();
  }

  @Override
  public String getBasePath() {
    // Re-read from configuration and normalized on every call.
    return UrlPathUtil.normalizeBasePath(configProvider.apply(runtime).getPath());
  }

  @Override
  public String[] getMappings() {
    // One recursive mapping per service, made of the base path plus the service path.
    return CdsServicePath.servicePaths(runtime, protocolKey)
      .map(
        servicePath ->
          UrlResourcePathBuilder.path(getBasePath(), servicePath.getPath()).recursive().build().getPath())
      .toArray(String[]::new);
  }

  @Override
  public UrlResourcePath getServletPath() {
    // $metadata is public when metadata authentication is switched off or the service itself is
    // public.
    boolean openMetadataEndpoint = !runtime.getEnvironment().getCdsProperties().getSecurity().getAuthentication().isAuthenticateMetadataEndpoints();
    Stream<CdsResourcePath> cdsServicePaths = CdsServicePath.servicePaths(runtime, protocolKey);
    return UrlResourcePathBuilder.path(getBasePath()).recursive().subPaths(
      cdsServicePaths
      .flatMap(
        cdsServicePath -> {
          // True only when the service and each of its sub paths are public; $batch, $all and
          // $crossjoin can reach any entity, so they use this stricter flag.
          boolean servicePublic = cdsServicePath.isPublic() && !cdsServicePath.subPaths().anyMatch(p -> ! p.isPublic());
          return Stream.of(
            UrlResourcePathBuilder.path(cdsServicePath.getPath(), "$metadata").isPublic(openMetadataEndpoint || cdsServicePath.isPublic()).build(),
            UrlResourcePathBuilder.path(cdsServicePath.getPath(), "$batch").isPublic(servicePublic).build(),
            UrlResourcePathBuilder.path(cdsServicePath.getPath(), "$all").recursive().isPublic(servicePublic).build(),
            UrlResourcePathBuilder.path(cdsServicePath.getPath(), "$crossjoin").recursive().isPublic(servicePublic).build(),
            UrlResourcePathBuilder.path(cdsServicePath.getPath()).isPublic(cdsServicePath.isPublic()).subPaths(
                cdsServicePath
                .subPaths()
                .flatMap(
                  cdsSubPath -> {
                    // Each entity set yields its plain name and its name with a key predicate
                    // "(*)", each carrying the HTTP methods mapped from public events (events with
                    // no HTTP method are dropped) and its bound operations.
                    if (cdsSubPath.hasType(CdsEntity.class)) {
                      // #1 <entitySet>
                      // #2 <entitySet>(*)
                      return Stream.of(
                        UrlResourcePathBuilder.path(ODataUtils.toODataName(cdsSubPath.getPath())).recursive().isPublic(cdsServicePath.isPublic() && cdsSubPath.isPublic()).publicEvents(cdsSubPath.publicEvents().map(UrlPathUtil::cdsEvent2HttpMethod).filter(Objects::nonNull)).subPaths(
                          cdsSubPath
                            .subPaths()
                            .flatMap(
                              p -> actionOrFunction(
                                cdsSubPath,
                                p,
                                cdsServicePath.isPublic() && cdsSubPath.isPublic()))).build(),
                        UrlResourcePathBuilder.path(ODataUtils.toODataName(cdsSubPath.getPath()) + "(*)").recursive().isPublic(cdsServicePath.isPublic() && cdsSubPath.isPublic()).publicEvents(cdsSubPath.publicEvents().map(UrlPathUtil::cdsEvent2HttpMethod).filter(Objects::nonNull)).subPaths(
                          cdsSubPath
                            .subPaths()
                            .flatMap(
                              p -> actionOrFunction(
                                cdsSubPath,
                                p,
                                cdsServicePath.isPublic() && cdsSubPath.isPublic()))).build());
                    }
                    // Non-entity sub paths become unbound actions or functions under the service
                    // root; any other kind yields nothing.
                    return actionOrFunction(cdsServicePath, cdsSubPath, cdsServicePath.isPublic());
                  })).build(),
            UrlResourcePathBuilder.path(cdsServicePath.getPath(), "/").isPublic(cdsServicePath.isPublic()).build());
        })).build();
  }

  /**
   * Returns nothing for sub paths that are neither action nor function; the paths themselves are
   * never public, only their single method (POST for actions, GET for functions) when the
   * operation and every parent are public.
   */
  private static Stream<UrlResourcePath> actionOrFunction(
      CdsResourcePath parentPath, CdsResourcePath actionFunctionPath, boolean parentsArePublic) {
    if (!actionFunctionPath.hasType(CdsAction.class)
        && !actionFunctionPath.hasType(CdsFunction.class)) {
      return Stream.empty();
    }
    String actionOrFunctionPath = actionFunctionPath.getPath();
    // Bound operations are addressed by qualified name: qualifier "my.Service" and action
    // "approve" give "my.Service.approve".
    if (parentPath.hasType(CdsEntity.class)) {
      actionOrFunctionPath = parentPath.getCdsDefinition().getQualifier() + "." + actionFunctionPath.getPath();
    }
    String httpMethod =
        actionFunctionPath.hasType(CdsAction.class)
            ? UrlPathUtil.HttpMethod.POST.name()
            : UrlPathUtil.HttpMethod.GET.name();

    // #1 <actionOrFunction>
    // #2 <actionOrFunction>(*)
    return Stream.of(
      UrlResourcePathBuilder.path(actionOrFunctionPath).isPublic(false).publicEvents(parentsArePublic && actionFunctionPath.isPublic() ? Stream.of(httpMethod) : Stream.empty()).build(),
      UrlResourcePathBuilder.path(actionOrFunctionPath + "(*)").isPublic(false).publicEvents(parentsArePublic && actionFunctionPath.isPublic() ? Stream.of(httpMethod) : Stream.empty()).build());
  }
}
