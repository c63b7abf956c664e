/*
 * Fetches EDMX per tenant, service and language through a sidecar-backed metadata accessor,
 * parsing each returned document into a MetadataInfo with its ETag. Alias, namespace and
 * unresolved-service entries are kept in tenant-aware caches, so each tenant's mappings stay
 * separate. After a service's lookup fails once, it is recorded as unresolved for that tenant.
 * Later calls then return an empty MetadataInfo without calling the accessor.
 */
package com.sap.cds.adapter.odata.v4.metadata.mtx;

import com.sap.cds.adapter.odata.v4.metadata.MetadataInfo;
import com.sap.cds.adapter.odata.v4.metadata.ODataEdmProvider;
import com.sap.cds.mtx.MetaDataAccessor;
import com.sap.cds.mtx.impl.CacheParams;
import com.sap.cds.mtx.impl.MetaDataAccessorImpl;
import com.sap.cds.mtx.impl.SidecarAccess;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.TenantAwareCache;
import com.sap.cds.services.utils.mtx.MtxUtils;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MtxEdmxProviderAccessor extends AbstractEdmxProviderAccessor {

	private static Logger log = LoggerFactory.getLogger(MtxEdmxProviderAccessor.class);

	private final MetaDataAccessor<MetadataInfo> accessor;
	private final CdsRuntime runtime;

	private final TenantAwareCache<Map<String, String>, CdsModel> aliasCache;
	private final TenantAwareCache<Map<String, String>, CdsModel> namespaceCache;
	/**
	 * Holds, per tenant, the service names whose EDMX lookup threw.
	 */
	private final TenantAwareCache<Set<String>, CdsModel> unresolvedCache;

	public MtxEdmxProviderAccessor(CdsRuntime runtime) {
		this.runtime = runtime;
		this.aliasCache = TenantAwareCache.create(ConcurrentHashMap::new, runtime);
		this.namespaceCache = TenantAwareCache.create(ConcurrentHashMap::new, runtime);
		this.unresolvedCache = TenantAwareCache.create(ConcurrentHashMap::newKeySet, runtime);

		SidecarAccess access = MtxUtils.getSidecarAccess();
		CacheParams cacheParams = MtxUtils.getCacheParams();

		// Converter the accessor applies to each EDMX string and service name. Parsing the UTF-8
		// bytes also registers aliases and namespaces through storeAlias and storeNameSpace, and
		// parse failures are wrapped as INVALID_METADATA_MTX for that service.
		this.accessor = new MetaDataAccessorImpl<>(access, cacheParams, (edmx, service) -> {
			byte[] edmxBytes = edmx.getBytes(StandardCharsets.UTF_8);
			ODataEdmProvider edmProvider;
			try {
				edmProvider = loadMetadataFiles(service, edmxBytes);
			} catch (Exception e) {
				throw new ErrorStatusException(CdsErrorStatuses.INVALID_METADATA_MTX, service, e);
			}
			String etag = calculateMetadataEtag(edmxBytes);
			return new MetadataInfo(service, service, edmProvider, etag);
		}, null);
	}

	@Override
	protected MetadataInfo getMetadataInfo(String serviceName) {
		Locale locale = RequestContext.getCurrent(runtime).getParameterInfo().getLocale();
		// Only the language part of the locale is passed on, with English as the fallback when the
		// request has no locale; a request locale of de_DE, for example, asks for "de".
		String localeString = locale != null ? locale.getLanguage() : Locale.ENGLISH.getLanguage();
		log.debug("Retrieving model for service name '{}' and locale '{}'", serviceName, localeString != null ? localeString : "<none>");
		MetadataInfo info;
		// Checked before the tenant lookup, so a service that failed before never reaches the
		// accessor again.
		if (unresolvedCache.findOrCreate().contains(serviceName)) {
			info = new MetadataInfo(serviceName, serviceName, null, null);
		} else {
			String tenant = RequestContext.getCurrent(runtime).getUserInfo().getTenant();
			try {
				info = accessor.getEdmx(tenant, serviceName, localeString);
			} catch (Throwable t) {
				log.debug("Could not find edmx for service '{}'", serviceName, t);
				unresolvedCache.findOrCreate().add(serviceName);
				info = new MetadataInfo(serviceName, serviceName, null, null);
			}
		}
		return info;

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

}
