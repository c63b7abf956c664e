/*
 * Serves EDMX metadata by tenant, fetching it through a MetaDataAccessor and parsing it with the
 * inherited loadMetadataFiles. isActiveFeature must run first, because it builds the accessor, and
 * it returns false when no sidecar access is available. All lookup state is kept in
 * TenantAwareCache instances and read and written through findOrCreate.
 */
package com.sap.cds.feature.mt;

import com.sap.cds.adapter.odata.v4.exception.CdsProviderException;
import com.sap.cds.adapter.odata.v4.handlers.ODataProcessorHandler;
import com.sap.cds.adapter.odata.v4.metadata.provider.MetadataInfo;
import com.sap.cds.adapter.odata.v4.metadata.provider.ODataEdmProvider;
import com.sap.cds.mtx.MetaDataAccessor;
import com.sap.cds.mtx.impl.CacheParams;
import com.sap.cds.mtx.impl.MetaDataAccessorImpl;
import com.sap.cds.mtx.impl.SidecarAccess;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.impl.request.RequestContextImpl;
import com.sap.cds.services.impl.utils.TenantAwareCache;
import com.sap.cds.services.utils.mtx.MtxUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MtxEdmxProviderAccessor extends AbstractEdmxProviderAccessor {

	private static Logger log = LoggerFactory.getLogger(MtxEdmxProviderAccessor.class);

	MetaDataAccessor<MetadataInfo> accessor;

	private TenantAwareCache<Map<String, String>> aliasCache = new TenantAwareCache<>(ConcurrentHashMap::new);

	private TenantAwareCache<Map<String, String>> namespaceCache = new TenantAwareCache<>(ConcurrentHashMap::new);

	/**
	 * Service names whose lookup failed; once a name is added, that service gets a null provider
	 * without the accessor being asked again.
	 */
	private TenantAwareCache<Set<String>> unresolvedCache = new TenantAwareCache<>(ConcurrentHashMap::<String>newKeySet);

	private TenantAwareCache<Set<String>> vocabs = new TenantAwareCache<>(ConcurrentHashMap::<String>newKeySet);

	private TenantAwareCache<Map<String, MetadataInfo>> staticRefs = new TenantAwareCache<>(ConcurrentHashMap::new);

	@Override
	public boolean isActiveFeature() {
		SidecarAccess access = MtxUtils.getSidecarAccess();
		if (access == null) {
			return false;
		}
		CacheParams cacheParams = MtxUtils.getCacheParams();
		// The loader receives the EDMX text and the service name. It encodes the text as UTF-8
		// bytes for loadMetadataFiles and rewraps a CdsProviderException as a ServiceException,
		// which is unchecked and can therefore leave the lambda.
		accessor = new MetaDataAccessorImpl<>(access, cacheParams, (edmx, service) -> {
			try {
				return new MetadataInfo(service, service, loadMetadataFiles(service, ODataProcessorHandler.getLocale(),
						new ByteArrayInputStream(edmx.getBytes(StandardCharsets.UTF_8))));
			} catch (CdsProviderException e) {
				throw new ServiceException(e);
			}
		}, null);
		// accessor is assigned only on this path, and getOrLoadEdmxMetadataProvider depends on it.
		return true;
	}

	@Override
	public String getFeatureName() {
		return "MTX EDMX Provider";
	}

	@Override
	public ODataEdmProvider getOrLoadEdmxMetadataProvider(String serviceName, Locale locale)
			throws CdsProviderException {
		log.debug("Retrieving model for service name '{}' and locale '{}'", serviceName, locale);
		MetadataInfo info;
		if (unresolvedCache.findOrCreate().contains(serviceName)) {
			info = new MetadataInfo(serviceName, serviceName, null);
		} else {
			String tenant = RequestContextImpl.getTenant();
			try {
				// Only the language part of the locale is passed, so de_DE becomes "de".
				info = accessor.getEdmx(tenant, serviceName, locale.getLanguage());
			} catch (Throwable t) {
				// Any Throwable, including a loader error, is treated as not found: it is logged
				// at debug level and the name is remembered in unresolvedCache.
				log.debug("Could not find edmx for service '{}'", serviceName, t);
				unresolvedCache.findOrCreate().add(serviceName);
				info = new MetadataInfo(serviceName, serviceName, null);
			}
		}
		// Returns null for an unresolved service, so callers receive null rather than an
		// exception.
		return info.getEdmxMetadataProvider();

	}

	@Override
	protected void storeAlias(String key, String value) {
		aliasCache.findOrCreate().put(key, value);
	}

	@Override
	protected void storeNameSpace(String key, String value) {
		namespaceCache.findOrCreate().put(key, value);
	}

	@Override
	protected String getAlias(String key) {
		return aliasCache.findOrCreate().get(key);
	}

	@Override
	protected String getNameSpace(String key) {
		return namespaceCache.findOrCreate().get(key);
	}

	@Override
	protected void storeVocab(String namespace) {
		vocabs.findOrCreate().add(namespace);
	}

	@Override
	protected boolean isResolved(String namespace) {
		return vocabs.findOrCreate().contains(namespace);
	}

	@Override
	protected void storeStaticRef(String key, MetadataInfo info) {
		staticRefs.findOrCreate().put(key, info);

	}

	@Override
	protected MetadataInfo getStaticRef(String key) {
		return staticRefs.findOrCreate().get(key);
	}

}
