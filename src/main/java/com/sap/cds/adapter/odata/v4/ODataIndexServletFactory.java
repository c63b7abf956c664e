/*
 * Plugs the index servlet into the servlet adapter mechanism. setCdsRuntime must run before any
 * other method, because create, isEnabled and both path methods read the runtime. The enabled flag
 * and the path both come from the OData V4 index page properties. The servlet path is built from
 * the normalized base path and marked public.
 */
package com.sap.cds.adapter.odata.v4;

import com.sap.cds.adapter.ServletAdapterFactory;
import com.sap.cds.adapter.UrlResourcePath;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeAware;
import com.sap.cds.services.utils.path.UrlPathUtil;
import com.sap.cds.services.utils.path.UrlResourcePathBuilder;

public class ODataIndexServletFactory implements ServletAdapterFactory, CdsRuntimeAware {

	private CdsRuntime runtime;

	@Override
	public void setCdsRuntime(CdsRuntime runtime) {
		this.runtime = runtime;
	}

	@Override
	public Object create() {
		return new ODataIndexServlet(runtime);
	}

	@Override
	public boolean isEnabled() {
		return runtime.getEnvironment().getCdsProperties().getOdataV4().getIndexPage().isEnabled();
	}

	@Override
	public String getBasePath() {
		return UrlPathUtil
				.normalizeBasePath(runtime.getEnvironment().getCdsProperties().getOdataV4().getIndexPage().getPath());
	}

	@Override
	public String[] getMappings() {
		return new String[] { UrlResourcePathBuilder
				.path(getBasePath()).build().getPath() };
	}

	@Override
	public UrlResourcePath getServletPath() {
		return UrlResourcePathBuilder.path(getBasePath()).isPublic(true).build();
	}
}
