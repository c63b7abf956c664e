/*
 * Keeps all lookup state for the tenant-less case in instance-level concurrent maps and loads
 * service EDMX files from the classpath folder edmx/. Aliases, namespaces, resolved vocabularies
 * and shared references collected while loading one service are visible to every later lookup on
 * the same instance.
 */
package com.sap.cds.feature.mt;

import com.sap.cds.adapter.odata.v4.exception.CdsProviderException;
import com.sap.cds.adapter.odata.v4.metadata.provider.MetadataInfo;
import com.sap.cds.adapter.odata.v4.metadata.provider.ODataEdmProvider;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultEdmxProviderAccessor extends AbstractEdmxProviderAccessor {

	private static final String EDMX_FILE_PATH = "edmx/";

	private Map<String, MetadataInfo> metadataInfoMap = new ConcurrentHashMap<>();

	private Map<String, String> aliasMap = new ConcurrentHashMap<>();

	private Map<String, String> namespaceMap = new ConcurrentHashMap<>();

	private Map<String, MetadataInfo> staticRefs = new ConcurrentHashMap<>();

	/**
	 * Namespaces whose reference has already been read; the code here never removes entries.
	 */
	private Set<String> vocabs = ConcurrentHashMap.newKeySet();

	@Override
	public boolean isActiveFeature() {
		// Always reports itself active.
		return true;
	}

	@Override
	public String getFeatureName() {
		return "Default EDMX Provider";
	}

	private InputStream getEdmxFileStream(String serviceName) {
		String edmxFileName = EDMX_FILE_PATH + serviceName + XML;
		// Returns null when the resource is absent, which makes loadMetadataFiles return null.
		return getClass().getClassLoader().getResourceAsStream(edmxFileName);
	}

	@Override
	public ODataEdmProvider getOrLoadEdmxMetadataProvider(String serviceName, Locale locale)
			throws CdsProviderException {
		// A missing file is cached as well: the stored MetadataInfo holds a null provider, so
		// later calls return null without searching again. A load failure throws before the put,
		// so nothing is cached and the next call retries.
		if (!metadataInfoMap.containsKey(serviceName)) {
			ODataEdmProvider provider = loadMetadataFiles(serviceName, locale, getEdmxFileStream(serviceName));
			metadataInfoMap.put(serviceName, new MetadataInfo(serviceName, serviceName, provider));
		}
		return metadataInfoMap.get(serviceName).getEdmxMetadataProvider();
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

	@Override
	protected void storeVocab(String namespace) {
		vocabs.add(namespace);
	}

	@Override
	protected boolean isResolved(String namespace) {
		return vocabs.contains(namespace);
	}

	@Override
	protected void storeStaticRef(String key, MetadataInfo value) {
		staticRefs.put(key, value);
	}

	@Override
	protected MetadataInfo getStaticRef(String key) {
		return staticRefs.get(key);
	}
}
