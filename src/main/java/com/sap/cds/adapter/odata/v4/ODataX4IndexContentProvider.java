/*
 * Writes the OData X4 part of an HTML index page, listing the services served under the "odata-x4"
 * protocol and the entities they expose. writeContent joins the servlet context path with the X4
 * endpoint path from the configuration. Per sorted service, it prints a header with links to the
 * service root and to $metadata, followed by a list of entity links. It uses the same entity
 * filter as the V4 provider but adds no preview link.
 */
package com.sap.cds.adapter.odata.v4;

import com.sap.cds.adapter.IndexContentProvider;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.DraftUtils;
import com.sap.cds.services.utils.ODataUtils;
import com.sap.cds.services.utils.model.CdsAnnotations;
import com.sap.cds.services.utils.path.CdsResourcePath;
import com.sap.cds.services.utils.path.CdsServicePath;
import com.sap.cds.services.utils.path.UrlPathUtil;

import java.io.PrintWriter;
import java.util.stream.Stream;

public class ODataX4IndexContentProvider implements IndexContentProvider {

  private static final String SERVICE =
      """
                      <h3 class="header">
                          <a href="%s/"><span>%s</span></a><span>/</span><a href="%s/$metadata"><span class="metadata">$metadata</span></a>
                      </h3>
      """;
  /**
   * Opens the list that ENTITY_END closes for every service, even when no entity passes the
   * filter, so the HTML stays balanced.
   */
  private static final String ENTITY_START = """
                      <ul>
      """;
  /**
   * Takes two arguments: the entity URL and the raw CDS path used as the label.
   */
  private static final String ENTITY =
      """
                          <li>
                              <div><a href="%s"><span>%s</span></a></div>
                          </li>
      """;
  private static final String ENTITY_END = """
                      </ul>
      """;
  private final CdsRuntime runtime;

  public ODataX4IndexContentProvider(CdsRuntime runtime) {
    this.runtime = runtime;
  }

  @Override
  public String getSectionTitle() {
    return "OData X4 endpoints";
  }

  @Override
  public int order() {
    // Ordering value relative to other index providers; the V4 provider uses -10.
    return -5;
  }

  @Override
  public void writeContent(PrintWriter out, String contextPath) {

    Stream<CdsResourcePath> cdsServicePaths = CdsServicePath.servicePaths(runtime, "odata-x4");
    final String basePath =
        UrlPathUtil.normalizeBasePath(
            runtime.getEnvironment().getCdsProperties().getOdataX4().getEndpoint().getPath());
    // When the normalized X4 path is "/", only the context path remains, so "/app" yields service
    // URLs such as "/app/MyService".
    final String theBasePath = contextPath + (basePath.equals("/") ? "" : basePath);
    cdsServicePaths
        .filter(p -> p.getCdsDefinition() instanceof CdsService)
        .sorted()
        .forEach(
            s -> {
              String path = theBasePath + "/" + s.getPath();
              out.format(SERVICE, path, path, path);
              out.write(ENTITY_START);
              // Only sub-paths whose definition passes isExposedEntity are listed, sorted by their
              // natural order.
              s.subPaths()
                  .filter(e -> isExposedEntity(e.getCdsDefinition()))
                  .sorted()
                  .forEach(
                      e -> {
                        // The href uses the converted OData name, while the label below keeps
                        // e.getPath() unchanged.
                        String odataEntity = ODataUtils.toODataName(e.getPath());
                        String entityPath = path + "/" + odataEntity;
                        out.format(ENTITY, entityPath, e.getPath());
                      });
              out.write(ENTITY_END);
            });
  }

  /**
   * Excludes draft tables, text tables and draft administrative data by name suffix. Any other
   * entity is kept if it is draft-enabled, not auto-exposed, or explicitly auto-expose.
   * Non-entities return false.
   */
  public static boolean isExposedEntity(CdsDefinition definition) {
    if (definition instanceof CdsEntity entity) {
      boolean autoexposed = CdsAnnotations.AUTOEXPOSED.isTrue(definition);
      boolean autoexpose = CdsAnnotations.AUTOEXPOSE.isTrue(definition);
      String name = definition.getName();
      return !name.endsWith("_drafts")
          && !name.endsWith(".texts")
          && !name.endsWith("DraftAdministrativeData")
          && (DraftUtils.isDraftEnabled(entity) || !autoexposed || autoexpose);
    }
    return false;
  }
}
