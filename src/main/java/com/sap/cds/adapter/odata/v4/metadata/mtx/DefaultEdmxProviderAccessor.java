/*
 * Loads EDMX documents from the classpath resource <basePath>/<serviceName>.xml and caches one
 * MetadataInfo per service name for the lifetime of the instance. The base path is "edmx" unless
 * the configured EDMX path exists as a classpath resource. Alias and namespace mappings live in
 * plain concurrent maps shared by every caller, with no tenant separation.
 */
package com.sap.cds.adapter.odata.v4.metadata.mtx;

import com.google.common.io.ByteStreams;
import com.sap.cds.adapter.odata.v4.metadata.MetadataInfo;
import com.sap.cds.adapter.odata.v4.metadata.ODataEdmProvider;
import com.sap.cds.feature.config.Properties;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultEdmxProviderAccessor extends AbstractEdmxProviderAccessor {

	private static final Logger log = LoggerFactory.getLogger(DefaultEdmxProviderAccessor.class);
	private String basePath = "edmx";
	private final Map<String, MetadataInfo> metadataInfoMap = new ConcurrentHashMap<>();
	private final Map<String, String> aliasMap = new ConcurrentHashMap<>();
	private final Map<String, String> namespaceMap = new ConcurrentHashMap<>();

	public DefaultEdmxProviderAccessor() {
		String configBasePath = Properties.getCds().getOdataV4().getEdmxPath();
		if (this.getClass().getClassLoader().getResource(configBasePath) != null) {
			this.basePath = configBasePath;
		}
	}

	@Override
	protected MetadataInfo getMetadataInfo(String serviceName) {
		// For example, service "CatalogService" with base path "edmx" reads
		// "edmx/CatalogService.xml". A missing resource still caches a MetadataInfo with a null
		// provider and ETag, so later calls do not search again. If loading throws, the exception
		// propagates out of computeIfAbsent and nothing is cached for that name.
		return metadataInfoMap.computeIfAbsent(serviceName, key -> {
			ODataEdmProvider provider = null;
			String etag = null;
			String resourcePathToEdmx = basePath + "/" + serviceName + XML;

			InputStream edmxStream = this.getClass().getClassLoader().getResourceAsStream(resourcePathToEdmx);
			if (edmxStream != null) {
				try {
					byte[] edmxBytes = ByteStreams.toByteArray(edmxStream);
					provider = loadMetadataFiles(serviceName, edmxBytes);
					etag = calculateMetadataEtag(edmxBytes);
				} catch (Exception e) {
					// Read errors, parse errors and the non-V4 rejection are all wrapped together
					// with the resource path that failed.
					throw new ErrorStatusException(CdsErrorStatuses.INVALID_METADATA, resourcePathToEdmx, e);
				} finally {
					// A failure to close is only logged, so it neither replaces a thrown error nor
					// discards a loaded result.
					try {
						edmxStream.close();
					} catch (IOException e) {
						log.warn("Failed to close edmx input stream", e);
					}
				}
			}
			return new MetadataInfo(serviceName, serviceName, provider, etag);
		});
	}

	@Override
	protected void storeAlias(String key, String value) {
		aliasMap.put(key, value);

	}

	@Override
	protected void storeNameSpace(String key, String value) {
		namespaceMap.put(key, value);

	}

	@Override
	protected String getAlias(String key) {
		return aliasMap.get(key);
	}

	@Override
	protected String getNameSpace(String key) {
		return namespaceMap.get(key);
	}

}
