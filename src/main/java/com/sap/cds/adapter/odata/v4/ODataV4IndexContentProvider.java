/*
 * Writes the OData V4 part of an HTML index page, listing every service served under the
 * "odata-v4" protocol and the entities it exposes. writeContent builds one base URL from the
 * servlet context path and the configured endpoint path. For each service, in sorted order, it
 * prints a header that links to the service root and to $metadata. It then prints a list of
 * exposed entities, each with its own link and a Fiori preview link. All output goes straight to
 * the given PrintWriter.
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

public class ODataV4IndexContentProvider implements IndexContentProvider {

  /**
   * Takes the same service path three times: as the root link target, as the visible label, and as
   * the base of the $metadata link.
   */
  private static final String SERVICE =
      """
                      <h3 class="header">
                          <a href="%s/"><span>%s</span></a><span>/</span><a href="%s/$metadata"><span class="metadata">$metadata</span></a>
                      </h3>
      """;
  private static final String ENTITY_START = """
                      <ul>
      """;
  /**
   * Takes four arguments in order: the entity URL, the raw CDS path used as the label, the
   * qualified service name, and the OData entity name, which together form the preview URL.
   */
  private static final String ENTITY =
      """
                          <li>
                              <div><a href="%s"><span>%s</span></a></div>
                              <div><a href="/$fiori-preview/%s/%s#preview-app"><span class="fiori">Fiori preview</span></a></div>
                          </li>
      """;
  private static final String ENTITY_END = """
                      </ul>
      """;
  private final CdsRuntime runtime;

  public ODataV4IndexContentProvider(CdsRuntime runtime) {
    this.runtime = runtime;
  }

  @Override
  public String getSectionTitle() {
    return "OData V4 endpoints";
  }

  @Override
  public int order() {
    // The X4 provider returns -5, so the two sections have a fixed order relative to each other.
    return -10;
  }

  @Override
  public void writeContent(PrintWriter out, String contextPath) {

    Stream<CdsResourcePath> cdsServicePaths = CdsServicePath.servicePaths(runtime, "odata-v4");
    final String basePath =
        UrlPathUtil.normalizeBasePath(
            runtime.getEnvironment().getCdsProperties().getOdataV4().getEndpoint().getPath());
    // A root base path adds nothing, which avoids a double slash: context "/app" with base "/"
    // gives "/app", and with base "/odata/v4" gives "/app/odata/v4".
    final String theBasePath = contextPath + (basePath.equals("/") ? "" : basePath);
    cdsServicePaths
        .filter(p -> p.getCdsDefinition() instanceof CdsService)
        .sorted()
        .forEach(
            s -> {
              String path = theBasePath + "/" + s.getPath();
              out.format(SERVICE, path, path, path);
              out.write(ENTITY_START);
              s.subPaths()
                  .filter(e -> isExposedEntity(e.getCdsDefinition()))
                  .sorted()
                  .forEach(
                      e -> {
                        // The link uses the OData name of the entity, while the label shows the
                        // unconverted CDS path.
                        String odataEntity = ODataUtils.toODataName(e.getPath());
                        String entityPath = path + "/" + odataEntity;
                        out.format(
                            ENTITY,
                            entityPath,
                            e.getPath(),
                            s.getCdsDefinition().getQualifiedName(),
                            odataEntity);
                      });
              out.write(ENTITY_END);
            });
  }

  /**
   * Returns true only for entities whose names do not end in "_drafts", ".texts" or
   * "DraftAdministrativeData". Such an entity is exposed if it is draft-enabled, or not
   * auto-exposed, or explicitly marked auto-expose. For example, an entity that is auto-exposed,
   * has no auto-expose flag and is not draft-enabled returns false. Any definition that is not an
   * entity returns false.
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
