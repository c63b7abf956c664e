package com.sap.cds.adapter.odata.v4;

import com.sap.cds.adapter.ServletAdapterFactory;
import com.sap.cds.adapter.UrlResourcePath;
import com.sap.cds.feature.config.Properties;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.path.UrlPathUtil;
import com.sap.cds.services.utils.path.UrlResourcePathBuilder;

import javax.servlet.Servlet;

/**
 * Registers the index page servlet. The configured index page property decides whether it is
 * active.
 */
public class ODataIndexServletFactory implements ServletAdapterFactory {

	@Override
	public Servlet createAdapter(CdsRuntime runtime) {
		return new ODataIndexServlet(runtime);
	}

	@Override
	public boolean isEnabled() {
		return Properties.getCds().getOdataV4().getIndexPage().isEnabled();
	}

	@Override
	public String getBasePath() {
		return UrlPathUtil
				.normalizeBasePath(Properties.getCds().getOdataV4().getIndexPage().getPath());
	}

	@Override
	public String[] getMappings(CdsRuntime runtime) {
		// The single mapping is the normalized index page path.
		return new String[] { UrlResourcePathBuilder
				.path(getBasePath()).build().getPath() };
	}

	@Override
	public UrlResourcePath getServletPath(CdsRuntime runtime) {
		// The index page path is flagged public through isPublic(true).
		return UrlResourcePathBuilder.path(getBasePath()).isPublic(true).build();
	}
}
