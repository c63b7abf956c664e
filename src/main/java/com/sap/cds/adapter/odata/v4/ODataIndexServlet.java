/*
 * Serves an HTML index page that lists every OData V4 service path known to the runtime. Each
 * service gets a link to its root and to its $metadata document, followed by a bulleted list of
 * links to the entities it exposes. The static fragments must be written in a fixed order for the
 * HTML to nest correctly: the page start, then each service's header and entity list, then the
 * page end. Every URL is prefixed with the servlet context path and the configured OData V4
 * endpoint base path.
 */
package com.sap.cds.adapter.odata.v4;

import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.DraftUtils;
import com.sap.cds.services.utils.model.CdsAnnotations;
import com.sap.cds.services.utils.path.CdsResourcePath;
import com.sap.cds.services.utils.path.CdsServicePath;
import com.sap.cds.services.utils.path.UrlPathUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.stream.Stream;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class ODataIndexServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
    private static final String START =
    		 "<!DOCTYPE html>\n" + 
    		"    <html>\n" + 
    		"        <head>\n" + 
    		"            <style>\n" + 
    		"                body { margin: 44px; font-family: Avenir Next, sans-serif }\n" + 
    		"            </style>\n" + 
    		"        </head>\n" + 
    		"        <body>\n" + 
    		"            <h1> Welcome to <i>cds-services</i> </h1>\n" + 
    		"            <p> These are the paths currently served &hellip;\n" + 
    		"            <p></p>\n" + 
    		"            <ul>\n" + 
    		"            </ul>\n" + 
    		"            \n";
    
    /**
     * Format template that takes the same service URL three times: as the link target, as the link
     * text and as the prefix of the $metadata link.
     */
    private static final String SERVICE = 
    		"                <h3>\n" + 
    		"                    <a href=\"%s/\">%s</a>\n" + 
    		"                    / <a href=\"%s/$metadata\">$metadata</a>\n" + 
    		"                </h3>\n";
    		
    private static final String ENTITY_START = 
    		"                <ul>\n";

    /**
     * Format template that takes the full entity URL first and the bare entity sub path second, as
     * the link text.
     */
    private static final String ENTITY =
    		"                    <li>\n" + 
    		"                        <a href=\"%s\">%s</a>\n" + 
    		"                    </li>\n";
    
    private static final String ENTITY_END =
    		"                </ul>\n";
    
    private static final String END =
    		"            \n" + 
    		"        </body>\n" + 
    		"    </html>";

	private final CdsRuntime runtime;

	public ODataIndexServlet(CdsRuntime runtime) {
		this.runtime = runtime;
	}

	/**
	 * Overriding service rather than doGet means every HTTP method returns the same index page.
	 */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		resp.setContentType("text/html");
		PrintWriter out = resp.getWriter();
		
		out.write(START);
		
		Stream<CdsResourcePath> cdsServicePaths = CdsServicePath.servicePaths(runtime, "odata-v4");
		String basePath = UrlPathUtil.normalizeBasePath(runtime.getEnvironment().getCdsProperties().getOdataV4().getEndpoint().getPath());
		// When the servlet has no config, for example because it was never initialised by a
		// container, the context path is treated as empty.
		String contextPath = getServletConfig() == null ? "" : getServletConfig().getServletContext().getContextPath();
		// a base path of '/' contributes nothing to the service URL
		String theBasePath = contextPath + (basePath.equals("/") ? "" : basePath);
		
		cdsServicePaths
			// only services 
			.filter(servicePath -> servicePath.getCdsDefinition() instanceof CdsService)
			.forEach(servicePath -> {
				// For example, context path "/app", base path "/odata/v4" and service path
				// "CatalogService" give "/app/odata/v4/CatalogService".
				String path = theBasePath + "/" + servicePath.getPath();
				out.format(SERVICE, path, path, path);
				out.write(ENTITY_START);
				// The entity list is opened and closed even when no sub path passes the filter,
				// which leaves an empty list under that service.
				servicePath.subPaths()
					.filter(subPath -> isExposedEntity(subPath.getCdsDefinition()))
					.forEach(subPath -> {
						String entityPath = path + "/" + subPath.getPath();
						out.format(ENTITY, entityPath, subPath.getPath());
					});
				out.write(ENTITY_END);
			});
		
		out.write(END);
	}
	
	/**
	 * Lists only entities. Names ending in _drafts, _texts or DraftAdministrativeData are always
	 * hidden. Of the remaining entities, only those that are draft-enabled, lack a true
	 * AUTOEXPOSED annotation or carry a true AUTOEXPOSE annotation are shown. For example, an
	 * entity that is auto-exposed but neither draft-enabled nor explicitly auto-exposed is hidden.
	 */
	private boolean isExposedEntity(CdsDefinition definition) {
		if(definition instanceof CdsEntity) {
			boolean autoexposed = CdsAnnotations.AUTOEXPOSED.isTrue(definition);
			boolean autoexpose = CdsAnnotations.AUTOEXPOSE.isTrue(definition);
			String name = definition.getName();
			return !(name.endsWith("_drafts") //
					|| name.endsWith("_texts") //
					|| name.endsWith("DraftAdministrativeData"))
				&& (DraftUtils.isDraftEnabled((CdsEntity) definition) // draft-enabled
					|| !autoexposed // not auto-exposed
					|| autoexpose); // explicitly auto-exposed
		}
		// Any sub path whose definition is not an entity is left out of the list.
		return false;
	}
}
