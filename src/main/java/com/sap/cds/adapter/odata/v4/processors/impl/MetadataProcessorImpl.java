package com.sap.cds.adapter.odata.v4.processors.impl;

import com.sap.cds.adapter.odata.v4.metadata.provider.ODataEdmProvider;

import java.util.Arrays;
import java.util.List;

import org.apache.olingo.commons.api.edm.EdmException;
import org.apache.olingo.commons.api.edm.provider.CsdlAbstractEdmProvider;
import org.apache.olingo.commons.api.edmx.EdmxReference;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataLibraryException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.processor.DefaultProcessor;
import org.apache.olingo.server.api.processor.MetadataProcessor;
import org.apache.olingo.server.api.uri.UriInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the $metadata document by delegating to Olingo's DefaultProcessor.
 */
public class MetadataProcessorImpl implements MetadataProcessor {

	ODataEdmProvider edmProvider = null;
	OData odata = null;
	ServiceMetadata serviceMetadata = null;
	List<String> vocabularyAliases = Arrays.asList("UI", "Capabilities", "Core", "Common", "Measures", "Communication");

	final static Logger logger = LoggerFactory.getLogger(MetadataProcessorImpl.class);

	public MetadataProcessorImpl(CsdlAbstractEdmProvider edmProvider) {
		// Throws ClassCastException unless the provider is an ODataEdmProvider, whose
		// getAllEDMXReference is needed for readMetadata.
		this.edmProvider = (ODataEdmProvider) edmProvider;
	}

	@Override
	public void init(OData odata, ServiceMetadata serviceMetadata) {
		this.odata = odata;
		this.serviceMetadata = serviceMetadata;

	}

	@Override
	public void readMetadata(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType responseFormat)
			throws ODataApplicationException, ODataLibraryException {

		try {
			// Service metadata is rebuilt on every request from the provider's current references.
			// This replaces the instance passed to init.
			List<EdmxReference> references = this.edmProvider.getAllEDMXReference();
			this.serviceMetadata = this.odata.createServiceMetadata(this.edmProvider, references);

			DefaultProcessor defaultProcessor = new DefaultProcessor();
			defaultProcessor.init(this.odata, this.serviceMetadata);
			defaultProcessor.readMetadata(request, response, uriInfo, responseFormat);
		} catch (EdmException e) {
			// An EdmException is only logged. Nothing is written to the response in that case.
			logger.error("Error in creating metadata", e);
		}
	}
}
