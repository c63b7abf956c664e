/*
 * Resolves OData V4 EDMX metadata per service and chooses which store serves it. initialize must
 * run first: it picks the multitenant accessor when MTX is enabled and the default one otherwise.
 * getInstance falls back to the default accessor whenever the current request has no tenant.
 * Subclasses supply getMetadataInfo and the alias and namespace maps. loadMetadataFiles parses the
 * EDMX bytes and fills those maps from each schema, so a schema namespace or alias can later be
 * mapped back to the service that defined it.
 */
package com.sap.cds.adapter.odata.v4.metadata.mtx;

import com.google.common.hash.Hashing;
import com.sap.cds.adapter.odata.v4.CdsRequestGlobals;
import com.sap.cds.adapter.odata.v4.metadata.MetadataInfo;
import com.sap.cds.adapter.odata.v4.metadata.ODataEdmProvider;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.mtx.MtxUtils;

import java.io.ByteArrayInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEdmxProviderAccessor {

	private static Logger log = LoggerFactory.getLogger(AbstractEdmxProviderAccessor.class);
	protected static final String XML = ".xml";

	private static final AbstractEdmxProviderAccessor defaultInstance = new DefaultEdmxProviderAccessor();
	/**
	 * Set only by initialize; getInstance compares it by identity with defaultInstance.
	 */
	private static AbstractEdmxProviderAccessor instance;

	/**
	 * Initialize accessor to retrieve EDMX.
	 */
	public static void initialize(CdsRuntime runtime) {
		if (MtxUtils.mtxEnabled()) {
			instance = new MtxEdmxProviderAccessor(runtime);
			log.info("Initialized MTX EDMX Provider");
		} else {
			instance = defaultInstance;
			log.info("Initialized Default EDMX Provider");
		}
	}

	/**
	 * @return the current instance of the accessor
	 */
	public static AbstractEdmxProviderAccessor getInstance() {
		// With MTX enabled, a request without a tenant is still served by the default accessor,
		// which reads EDMX from classpath resources.
		if (defaultInstance == instance || CdsRequestGlobals.currentContext().getUserInfo().getTenant() == null) {
			return defaultInstance;
		}
		return instance;
	}

	/**
	 * Compose the EdmxProvider
	 * 
	 * @param serviceName for which service the EdmProvider is needed
	 * @return Edmx
	 */
	public ODataEdmProvider getEdmxMetadataProvider(String serviceName) {
		// The alias mapping is tried first, then the namespace mapping; if neither matches, the
		// given name is used as the service name. A name maps only after an EDMX that declares it
		// has been loaded, because the maps are filled during loading.
		String name = getServiceByNamespace(serviceName);
		if (name == null) {
			name = serviceName;
		}
		return getMetadataInfo(name).getEdmxMetadataProvider();
	}

	/**
	 * 
	 * Get ETag of Metadata
	 * 
	 * @param serviceName the service, namespace or alias name
	 * @return metadata ETag
	 */
	public String getMetadataEtag(String serviceName) {
		String name = getServiceByNamespace(serviceName);
		if (name == null) {
			name = serviceName;
		}
		return getMetadataInfo(name).getEtag();
	}

	protected abstract MetadataInfo getMetadataInfo(String serviceName);

	protected abstract void storeAlias(String key, String value);

	protected abstract void storeNameSpace(String key, String value);

	protected abstract String getAlias(String key);

	protected abstract String getNameSpace(String key);

	/**
	 * Returns null for null or empty bytes. Otherwise it parses the bytes and registers each
	 * schema's namespace and alias for this service, or throws if the document is not V4 metadata.
	 */
	protected ODataEdmProvider loadMetadataFiles(String serviceName, byte[] edmxBytes) throws Exception {
		if (edmxBytes == null || edmxBytes.length == 0) {
			return null;
		}
		log.info("Loading OData V4 metadata for service '{}'", serviceName);
		ODataEdmProvider edmxMetadataProvider = new ODataEdmProvider(new ByteArrayInputStream(edmxBytes));
		if (edmxMetadataProvider.isV4Metadata()) {
			storeAliasNamespace(edmxMetadataProvider, serviceName);
			return edmxMetadataProvider;
		} else {
			throw new IllegalArgumentException("The provided bytes don't contain OData V4 Metadata");
		}
	}

	/**
	 * The ETag is the lowercase hex SHA-256 of the raw EDMX bytes, so any change to the document
	 * changes it; null or empty input gives null.
	 */
	protected String calculateMetadataEtag(byte[] edmxBytes) {
		if (edmxBytes == null || edmxBytes.length == 0) {
			return null;
		} else {
			return Hashing.sha256().hashBytes(edmxBytes).toString();
		}
	}

	private void storeAliasNamespace(ODataEdmProvider edmxMetadataProvider, String serviceName) {
		edmxMetadataProvider.getSchemas().forEach(schema -> {
			registerSchemaNamespace(schema.getNamespace(), serviceName);
			registerSchemaAlias(schema.getAlias(), serviceName);
		});
	}

	/**
	 * Schemas without an alias are skipped, so only non-null keys reach the subclass maps.
	 */
	private void registerSchemaAlias(String alias, String serviceName) {
		if (alias != null) {
			storeAlias(alias, serviceName);
		}
	}

	private void registerSchemaNamespace(String namespace, String serviceName) {
		if (namespace != null) {
			storeNameSpace(namespace, serviceName);
		}
	}

	/**
	 * The parameter may be either an alias or a namespace; when both maps hold the key, the alias
	 * map wins.
	 */
	private String getServiceByNamespace(String namespace) {
		String alias = getAlias(namespace);
		if (alias != null) {
			return alias;
		}
		return getNameSpace(namespace);
	}

}
