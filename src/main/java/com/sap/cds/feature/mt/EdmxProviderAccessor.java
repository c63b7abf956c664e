/*
 * Picks the accessor to use: a feature supplied by FeatureLoader, with the default instance as
 * fallback. getInstance returns the loaded feature only when it differs from the default and the
 * request context carries a tenant.
 */
package com.sap.cds.feature.mt;

import com.sap.cds.adapter.odata.v4.exception.CdsProviderException;
import com.sap.cds.adapter.odata.v4.metadata.provider.ODataEdmProvider;
import com.sap.cds.feature.Feature;
import com.sap.cds.feature.FeatureLoader;
import com.sap.cds.services.impl.request.RequestContextImpl;

public interface EdmxProviderAccessor extends Feature {

	static EdmxProviderAccessor DEFAULT_INSTANCE = new DefaultEdmxProviderAccessor();

	public static EdmxProviderAccessor INSTANCE = (EdmxProviderAccessor) FeatureLoader.getFeature(
			EdmxProviderAccessor.class,
			() -> DEFAULT_INSTANCE);

	public static EdmxProviderAccessor getInstance() {
		// Without a tenant in the request context, a loaded feature is bypassed and the default
		// instance is returned.
		if (DEFAULT_INSTANCE == INSTANCE || RequestContextImpl.getTenant() == null) {
			return DEFAULT_INSTANCE;
		} else {
			return INSTANCE;
		}
	}

	ODataEdmProvider getEdmxMetadataProvider(String serviceName) throws CdsProviderException;
}
