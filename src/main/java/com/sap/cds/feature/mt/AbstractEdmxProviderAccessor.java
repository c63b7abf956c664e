/*
 * Loads an OData V4 EDMX file for a service, records which service owns each schema namespace and
 * alias, and recursively pulls in the vocabulary documents that file references. loadMetadataFiles
 * parses the stream and registers names through storeAliasNamespace. It then calls
 * resolveReferences, which opens each reference from a bundled classpath copy or over HTTP,
 * records the reference's schemas as shared static references, and recurses into that document's
 * own references. getEdmxMetadataProvider turns a service name, namespace or alias into a key,
 * serves shared vocabulary providers from the static references, and otherwise hands off to the
 * subclass loader. Subclasses decide where all lookup state lives by implementing the protected
 * store and get methods.
 */
package com.sap.cds.feature.mt;

import com.sap.cds.adapter.odata.v4.exception.CdsProviderException;
import com.sap.cds.adapter.odata.v4.handlers.ODataProcessorHandler;
import com.sap.cds.adapter.odata.v4.metadata.provider.MetadataInfo;
import com.sap.cds.adapter.odata.v4.metadata.provider.ODataEdmProvider;
import com.sap.cds.feature.config.Properties;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.request.retrieve.ODataRawRequest;
import org.apache.olingo.client.api.communication.response.ODataRawResponse;
import org.apache.olingo.client.api.http.HttpClientException;
import org.apache.olingo.client.core.ODataClientFactory;
import org.apache.olingo.commons.api.edmx.EdmxReference;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEdmxProviderAccessor implements EdmxProviderAccessor {

	private static Logger log = LoggerFactory.getLogger(AbstractEdmxProviderAccessor.class);

	protected static final String XML = ".xml";

	private static final String EDMX_FILE_PATH = "edmx/";

	/**
	 * Maps the string form of a reference URI to a classpath resource bundled with the library.
	 * Several URIs share one resource, so different locations of the same vocabulary load the same
	 * file. The match is exact, so any difference in the URI string misses this table and falls
	 * through to the download path.
	 */
	private static final Map<String, String> PACKAGED_RESOURCES = new HashMap<>();

	static {
		PACKAGED_RESOURCES.put(
				"https://oasis-tcs.github.io/odata-vocabularies/vocabularies/Org.OData.Aggregation.V1.xml",
				"edmx-references/Aggregation.xml");
		PACKAGED_RESOURCES.put(
				"https://oasis-tcs.github.io/odata-vocabularies/vocabularies/Org.OData.Authorization.V1.xml",
				"edmx-references/Authorization.xml");
		PACKAGED_RESOURCES.put(
				"https://oasis-tcs.github.io/odata-vocabularies/vocabularies/Org.OData.Capabilities.V1.xml",
				"edmx-references/Capabilities.xml");
		PACKAGED_RESOURCES.put("https://oasis-tcs.github.io/odata-vocabularies/vocabularies/Org.OData.Core.V1.xml",
				"edmx-references/Core.xml");
		PACKAGED_RESOURCES.put(
				"https://oasis-tcs.github.io/odata-vocabularies/vocabularies/Org.OData.Measures.V1.xml",
				"edmx-references/Measures.xml");
		PACKAGED_RESOURCES.put(
				"https://oasis-tcs.github.io/odata-vocabularies/vocabularies/Org.OData.Repeatability.V1.xml",
				"edmx-references/Repeatability.xml");
		PACKAGED_RESOURCES.put(
				"https://oasis-tcs.github.io/odata-vocabularies/vocabularies/Org.OData.Validation.V1.xml",
				"edmx-references/Validation.xml");
		PACKAGED_RESOURCES.put(
				"https://wiki.scn.sap.com/wiki/download/attachments/462030211/Analytics.xml?api=v2",
				"edmx-references/Analytics.xml");
		PACKAGED_RESOURCES.put(
				"https://wiki.scn.sap.com/wiki/download/attachments/448470974/Common.xml?api=v2",
				"edmx-references/Common.xml");
		PACKAGED_RESOURCES.put(
				"https://wiki.scn.sap.com/wiki/download/attachments/448470971/Communication.xml?api=v2",
				"edmx-references/Communication.xml");
		PACKAGED_RESOURCES.put(
				"https://wiki.scn.sap.com/wiki/download/attachments/496435637/PersonalData.xml?api=v2",
				"edmx-references/PersonalData.xml");
		PACKAGED_RESOURCES.put(
				"https://wiki.scn.sap.com/wiki/download/attachments/448470968/UI.xml?api=v2",
				"edmx-references/UI.xml");
		PACKAGED_RESOURCES.put("https://sap.github.io/odata-vocabularies/vocabularies/Analytics.xml",
				"edmx-references/Analytics.xml");
		PACKAGED_RESOURCES.put("https://sap.github.io/odata-vocabularies/vocabularies/CodeList.xml",
				"edmx-references/CodeList.xml");
		PACKAGED_RESOURCES.put("https://sap.github.io/odata-vocabularies/vocabularies/Common.xml",
				"edmx-references/Common.xml");
		PACKAGED_RESOURCES.put("https://sap.github.io/odata-vocabularies/vocabularies/Communication.xml",
				"edmx-references/Communication.xml");
		PACKAGED_RESOURCES.put("https://sap.github.io/odata-vocabularies/vocabularies/PersonalData.xml",
				"edmx-references/PersonalData.xml");
		PACKAGED_RESOURCES.put("https://sap.github.io/odata-vocabularies/vocabularies/Session.xml",
				"edmx-references/Session.xml");
		PACKAGED_RESOURCES.put("https://sap.github.io/odata-vocabularies/vocabularies/UI.xml",
				"edmx-references/UI.xml");
	}

	/**
	 * Subclass hook that returns the provider for an already resolved service key and loads it if
	 * needed. loadMetadataFiles returns null for a null stream, and that null can flow back out
	 * through this method.
	 */
	protected abstract ODataEdmProvider getOrLoadEdmxMetadataProvider(String serviceName, Locale locale)
			throws CdsProviderException;

	/**
	 * Stores a mapping between the alias name used in edmx references e.g.
	 * Common for com.sap.vocabularies.Common.v1.
	 * 
	 * <pre>
	 * {@code
	 *    <edmx:Reference Uri="https://wiki.scn.sap.com/wiki//Common.xml>
	 *       <edmx:Include Alias="Common" Namespace="com.sap.vocabularies.Common.v1"/>
	 *   </edmx:Reference>
	 * }
	 * </pre>
	 * 
	 * @param alias      - e.g. Common,UI,Capabilities
	 * @param serviceKey - name found in the namespace of the edmx file
	 */
	protected abstract void storeAlias(String alias, String serviceKey);

	/**
	 * Stores namespace
	 * 
	 * @param namespace
	 * @param serviceKey - name found in the namespace of the edmx file
	 */
	protected abstract void storeNameSpace(String namespace, String serviceKey);

	protected abstract String getAlias(String alias);

	protected abstract String getNameSpace(String namespace);

	protected abstract void storeVocab(String namespace);

	/**
	 * True once storeVocab has recorded the namespace; resolveReferences checks it so that a
	 * reference is not read twice.
	 */
	protected abstract boolean isResolved(String namespace);

	/**
	 * Shared vocabulary providers keyed by schema namespace; getEdmxMetadataProvider checks them
	 * before the per-service loader.
	 */
	protected abstract void storeStaticRef(String namespace, MetadataInfo info);

	protected abstract MetadataInfo getStaticRef(String namespace);

	/**
	 * The name is first resolved through getServiceByNamespace, and the name as given is used only
	 * if that returns null, so a call with a schema namespace or alias reaches the owning service.
	 * For example, once a service file Catalog declares namespace CatalogService, a call with
	 * "CatalogService" finds "Catalog" in the namespace map and loads that service.
	 */
	public ODataEdmProvider getEdmxMetadataProvider(String serviceName) throws CdsProviderException {
		String name = getServiceByNamespace(serviceName);
		if (name == null) {
			name = serviceName;
		}
		// Static reference used by multiple services
		if (getStaticRef(name) != null) {
			// For a vocabulary alias such as Common, the alias map holds the vocabulary namespace
			// registered from its include, which is the key extractMetadataInfo used for the
			// static reference.
			return getStaticRef(name).getEdmxMetadataProvider();
		}
		// The locale comes from the current request handler and is passed on for localized error
		// messages and for the subclass lookup.
		return getOrLoadEdmxMetadataProvider(name, ODataProcessorHandler.getLocale());
	}

	/**
	 * Null is ignored because schemas and includes without an alias pass null here.
	 */
	public void registerSchemaAlias(String alias, String serviceKey) {
		if (alias != null) {
			storeAlias(alias, serviceKey);
		}
	}

	public void registerSchemaNamespace(String namespace, String serviceKey) {
		if (namespace != null) {
			storeNameSpace(namespace, serviceKey);
		}
	}

	/**
	 * The alias map is consulted first and the namespace map only when it has no entry, so a
	 * string registered as both resolves to the alias target. Returns null when neither map knows
	 * the string.
	 */
	public String getServiceByNamespace(String namespaceOrAlias) {
		String service = getAlias(namespaceOrAlias);
		if (service != null) {
			return service;
		}
		return getNameSpace(namespaceOrAlias);
	}

	/**
	 * Returns null without reading anything when the stream is null; a non-null stream is always
	 * closed before the method returns or throws.
	 */
	protected ODataEdmProvider loadMetadataFiles(String serviceName, Locale locale, InputStream edmxFileStream)
			throws CdsProviderException {

		// Used only in log messages, because the caller supplies the stream itself.
		String edmxFileName = EDMX_FILE_PATH + serviceName + XML;
		ODataEdmProvider edmxMetadataProvider = null;

		// check if the file exists in the folder
		if (edmxFileStream == null) {
			return null;
		} else { // parse xml
			try {
				log.info("Loading OData V4 metadata file '{}'", edmxFileName);
				try {
					edmxMetadataProvider = new ODataEdmProvider(edmxFileStream);
					// Non-V4 metadata is rejected before any namespace or alias is registered.
					if (!edmxMetadataProvider.isV4Metadata()) {
						log.error("File '{}' is not a valid V4 metadata file", edmxFileName);
						throw new CdsProviderException(
								MessageFormat
										.format(ODataProcessorHandler.getResourceLabel(locale)
												.getString("METADATA_FILE_INVALID"),
												serviceName + XML),
								HttpStatusCode.INTERNAL_SERVER_ERROR, locale);
					}
					// Registration comes before reference resolution, so the service's own
					// namespaces and aliases stay registered even if resolving a reference fails
					// afterwards.
					storeAliasNamespace(edmxMetadataProvider, serviceName);
					// One client serves the whole recursive resolution of this file's references.
					final ODataClient odataClient = ODataClientFactory.getClient();
					resolveReferences(edmxMetadataProvider, odataClient, locale);

				} catch (final Exception e) {
					// Any failure in the block above, including the non-V4 exception thrown there,
					// is logged and rethrown as UNABLE_TO_READ_METADATA with the original
					// exception as its cause.
					log.error("Could not read XML metadata from file '{}'", edmxFileName, e);
					throw new CdsProviderException(
							MessageFormat
									.format(ODataProcessorHandler.getResourceLabel(locale)
											.getString("UNABLE_TO_READ_METADATA"), serviceName),
							HttpStatusCode.INTERNAL_SERVER_ERROR, locale, e);
				}
			} finally {
				try {
					// Closing in finally releases the caller's stream on success and on every
					// failure path.
					edmxFileStream.close();
				} catch (final IOException e) {
					log.error("Failed to close {}", edmxFileName, e);
				}
			}

		}
		return edmxMetadataProvider;
	}

	private void resolveReferences(ODataEdmProvider edm, ODataClient odataClient, Locale locale)
			throws CdsProviderException {
		for (EdmxReference edmxRef : edm.getAllEDMXReference()) {
			String vocabUrl = edmxRef.getUri().toString();
			// Only the first include's namespace marks the reference as resolved. A reference with
			// only annotation includes brings no schema and is skipped.
			if (edmxRef.getIncludes().isEmpty()) {
				continue;
			}
			String refNamespace = edmxRef.getIncludes().get(0).getNamespace();
			// Namespaces already recorded are skipped, which also ends reference cycles, because a
			// namespace is stored before the recursion into it.
			if (isResolved(refNamespace)) {
				log.debug("Skipped downloading Edmx Reference from : {} (already cached)}", vocabUrl);
				continue;
			}
			InputStream edmxRefStream = null;
			// With this property off, no stream is opened, so the reference is left unresolved and
			// unmarked and will be tried again on a later load.
			if (Properties.getCds().getODataV4().isResolveVocabReferences()) {
				// Bundled copies take precedence over downloading. If a URI is listed but its
				// resource is absent from the classpath, the load fails instead of falling back to
				// a download.
				String prepackagedResource = PACKAGED_RESOURCES.get(vocabUrl);
				if (prepackagedResource != null) {
					log.debug("Loading Edmx Reference '{}' from local resource '{}'", vocabUrl, prepackagedResource);
					edmxRefStream = getClass().getClassLoader().getResourceAsStream(prepackagedResource);
					if (edmxRefStream == null) {
						throw new CdsProviderException("Failed to load prepackaged Edmx Reference '" + vocabUrl + "'",
								HttpStatusCode.INTERNAL_SERVER_ERROR, locale);
					}
				} else if (!vocabUrl.contains("../") && vocabUrl.contains("http")) {
					// Only unlisted URIs that contain "http" and no "../" are downloaded; any
					// other reference stays unresolved.
					edmxRefStream = downloadReferences(odataClient, locale, edmxRef, vocabUrl, edmxRefStream);
				}
			}
			// resolve references recursively
			if (edmxRefStream != null) {
				// The namespace is marked before parsing and recursion, so a chain of references
				// that leads back to this namespace stops at the isResolved check.
				storeVocab(refNamespace);
				ODataEdmProvider refEdm;
				try {
					// The stream is closed in finally whether or not parsing throws.
					refEdm = new ODataEdmProvider(edmxRefStream);
				} finally {
					try {
						edmxRefStream.close();
					} catch (final IOException e) {
						log.error("Failed to close {}", vocabUrl, e);
					}
				}
				// Every schema of the reference document is registered, not only the included one.
				extractMetadataInfo(refEdm, vocabUrl);
				resolveReferences(refEdm, odataClient, locale);
				// Each include alias maps to the include's namespace, and that namespace is the
				// key getEdmxMetadataProvider uses to reach a static reference by alias.
				edmxRef.getIncludes()
						.forEach(include -> registerSchemaAlias(include.getAlias(), include.getNamespace()));
			}
		}
	}

	/**
	 * Fetches the reference URI as a raw request and returns the response body stream, which
	 * resolveReferences closes after parsing. An HTTP client failure becomes a
	 * CdsProviderException with status 500.
	 */
	private InputStream downloadReferences(ODataClient odataClient, Locale locale, EdmxReference edmxRef,
			String vocabUrl, InputStream edmxRefStream) throws CdsProviderException {
		log.info("Downloading Edmx Reference from: {}", vocabUrl);
		ODataRawRequest request = odataClient.getRetrieveRequestFactory()
				.getRawRequest(edmxRef.getUri());
		try {
			ODataRawResponse response = request.execute();
			edmxRefStream = response.getRawResponse();
		} catch (HttpClientException e) {
			throw new CdsProviderException("Failed to download Edmx Reference '" + vocabUrl + "'",
					HttpStatusCode.INTERNAL_SERVER_ERROR, locale, e);
		}
		return edmxRefStream;
	}

	private void extractMetadataInfo(ODataEdmProvider refEdm, String vocabUrl) throws CdsProviderException {
		refEdm.getSchemas().forEach(schema -> {
			// The static reference is keyed by schema namespace and records the reference URI, so
			// every service that references this vocabulary gets the same provider.
			storeStaticRef(schema.getNamespace(), new MetadataInfo(schema.getNamespace(), vocabUrl, refEdm));
			registerSchemaAlias(schema.getAlias(), schema.getNamespace());
		});
	}

	/**
	 * For the service's own file, both the namespace and the alias point to the service name,
	 * whereas an include alias in resolveReferences points to a namespace.
	 */
	private void storeAliasNamespace(ODataEdmProvider edmxMetadataProvider, String serviceName)
			throws CdsProviderException {
		edmxMetadataProvider.getSchemas().forEach(schema -> {
			registerSchemaNamespace(schema.getNamespace(), serviceName);
			registerSchemaAlias(schema.getAlias(), serviceName);
		});
	}
}
