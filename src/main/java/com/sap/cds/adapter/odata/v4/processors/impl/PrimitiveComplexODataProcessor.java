/*
 * Serves OData reads of a single primitive, a primitive collection, a complex value or a complex
 * collection, chosen by the kind of the last URI path segment. For a function segment, each read
 * method runs the function through ODataProcessorHandler with the shared DataProvider and request
 * data. On HTTP 200 it hands the result to a handler method that writes the body according to the
 * client's return preference; on any other status it writes an error response. readPrimitive also
 * serves a plain primitive property of an entity, running DataProvider.processRequest through the
 * handler's request-context helper. Any other segment raises HTTP 501 with a localized message.
 * init must be called before any read, because the reads pass the stored odata and serviceMetadata
 * on.
 */
package com.sap.cds.adapter.odata.v4.processors.impl;

import com.sap.cds.adapter.odata.v4.handlers.ODataProcessorHandler;
import com.sap.cds.adapter.odata.v4.processors.api.CdsODataRequest;
import com.sap.cds.adapter.odata.v4.processors.api.PrimitiveComplexProcessor;
import com.sap.cds.services.ServiceException;

import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Supplier;

import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.edm.EdmComplexType;
import org.apache.olingo.commons.api.edm.EdmFunction;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataLibraryException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.ODataServerError;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceFunction;
import org.apache.olingo.server.api.uri.UriResourcePrimitiveProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrimitiveComplexODataProcessor implements PrimitiveComplexProcessor {

	 static final Logger logger = LoggerFactory.getLogger(PrimitiveComplexODataProcessor.class);

	/**
	 * Set only by init; until then it is null and gets passed as null to every handler call.
	 */
	private OData odata;
	/**
	 * Set only by init and passed to the handler when functions run and responses are written.
	 */
	private ServiceMetadata serviceMetadata;
	/**
	 * Created once per processor with the request locale and shared by every read method for its
	 * CDS calls.
	 */
	private final DataProvider dataProvider;
	/**
	 * Source of the locale, the CDS service and the runtime used by every read path.
	 */
	private final CdsRequestData requestData;

	/**
	 * @param requestData
	 */
	public PrimitiveComplexODataProcessor(CdsRequestData requestData) {
		this.requestData = requestData;
		// The DataProvider is built here, so it keeps the locale the request data holds at
		// construction time.
		this.dataProvider = new DataProvider(requestData.getLocale());
	}

	@Override
	public void init(OData odata, ServiceMetadata serviceMetadata) {
		// Keeps the framework objects for later reads; calling init again replaces them.
		this.odata = odata;
		this.serviceMetadata = serviceMetadata;
	}

	/**
	 *  it should handle function or Property of entity type.
	 */
	@Override
	public void readPrimitive(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
		//Get the last path segment to check if it is function, property, or action
		List<UriResource> uriResources = uriInfo.getUriResourceParts();

		// Null when the URI has no resource parts; that case falls through to the 501 branch
		// below.
		UriResource lastResourceSegment = !uriResources.isEmpty() ? uriResources.get(uriResources.size() - 1) : null;

		// Function segments are tested first, then primitive properties; a null segment fails both
		// tests.
		if (lastResourceSegment != null && lastResourceSegment instanceof UriResourceFunction) {
			// get Edm Function and send to DataProvider
			EdmFunction edmFunction = ODataProcessorHandler.getEdmFunction(lastResourceSegment);
			// Runs the function through the handler with dataProvider and requestData; only the
			// status code of the returned response decides the branch below.
			CdsODataResponse cdsResponse = ODataProcessorHandler.getCdsResponseForOperations(request, uriInfo, null, edmFunction,dataProvider,requestData,null,serviceMetadata);

			if(cdsResponse.getResponseCode() == HttpStatusCode.OK.getStatusCode()){

				// The cast holds only when the function's return type is primitive; any other
				// return type raises ClassCastException here.
				EdmPrimitiveType type = (EdmPrimitiveType)edmFunction.getReturnType().getType();

				// The function result comes back already built as a Property, so unlike the
				// property branch below no conversion from rows is done here.
				Property property = cdsResponse.getProperty();
				//Adapt Data to Odata

				ODataProcessorHandler.setODataResponseForOperationsBasedOnReturnPreference(request, response, responseFormat, edmFunction.getName(), type, cdsResponse, property, odata, serviceMetadata,false);
			}else{
				//Set the Error in response
				ODataProcessorHandler.setODataErrorResponse(response, cdsResponse, responseFormat, odata);
			}

		}else if(lastResourceSegment != null && lastResourceSegment instanceof UriResourcePrimitiveProperty){
			// The property's name is used both as the key read from the result row and as the name
			// of the response property.
			EdmProperty edmProperty = ODataProcessorHandler.getEdmProperty(lastResourceSegment);
			// Wraps the Olingo request with the CDS service and URI info so DataProvider can run
			// it against the runtime.
			CdsODataRequest cdsReq = new CdsODataRequestImpl(request, requestData.getCdsService(),uriInfo, null);
			// A Supplier cannot throw checked exceptions, so an ODataApplicationException from
			// processRequest is rethrown wrapped in the unchecked ServiceException.
			Supplier<CdsODataResponse> cdsODataResponse = () -> {
				CdsODataResponse cdsResponse = null;
				try {
					cdsResponse = dataProvider.processRequest(cdsReq, requestData.getRuntime());
				} catch (ODataApplicationException e) {
					throw new ServiceException(e);
				}
				return cdsResponse;
			};
			// The handler decides from the runtime whether the supplier must run inside a request
			// context; the supplier does its work only when it is invoked here.
			CdsODataResponse res = ODataProcessorHandler.runInReqContextIfNecessary(cdsODataResponse, requestData.getRuntime());
			// Only HTTP 200 produces a value; any other code, such as a not-found status, goes to
			// the error writer.
			if(res.getResponseCode() == HttpStatusCode.OK.getStatusCode()){
				//send Adapt data to Olingo
				EdmPrimitiveType edmPrimitiveType = (EdmPrimitiveType)ODataProcessorHandler.getTargetType(uriInfo, requestData.getLocale());
				// With isFunctionOrAction false, the value is read from the row under the
				// property's own name, not under the "primitive" key used for function results.
				// The URI's target type converts the value, while the response below is typed with
				// the property's declared type.
				Property property = ResultSetProcessor.toPrimitiveProperty(edmPrimitiveType, edmProperty.getName(), res.getResponseBody(), false);
				// The final false asks for a single value, matching the true that
				// readPrimitiveCollection passes to the same handler method.
				ODataProcessorHandler.setODataResponseForOperationsBasedOnReturnPreference(request, response, responseFormat, edmProperty.getName(), (EdmPrimitiveType)edmProperty.getType(), res, property, odata, serviceMetadata, false);
			}else{
				//Set the Error in response
				ODataProcessorHandler.setODataErrorResponse(response, res, responseFormat, odata);
			}

		}else{
			// Reached for an empty path and for any last segment that is neither a function nor a
			// primitive property; the message is looked up by key in the locale's bundle and sent
			// with HTTP 501.
			ResourceBundle labels = ODataProcessorHandler.getResourceLabel(requestData.getLocale());
			throw new ODataApplicationException( labels.getString("PRIMITIVE_VALUES_NOT_SUPPORTED"),
					HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), requestData.getLocale());
		}
	}

	@Override
	public void updatePrimitive(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType requestFormat, ContentType responseFormat)
			throws ODataApplicationException, ODataLibraryException {

	}

	@Override
	public void deletePrimitive(ODataRequest request, ODataResponse response, UriInfo uriInfo)
			throws ODataApplicationException, ODataLibraryException {

	}

	/**
	 *delegates error handling to ODataProcessorHandler
	 */
	@Override
	public void processError(ODataRequest odataRequest, ODataResponse odataResponse, ODataServerError serverError, ContentType responseFormat) {
		// Uses the odata instance stored by init to serialize the server error.
		ODataProcessorHandler.processError(odataRequest, odataResponse, serverError, responseFormat, odata);

	}

	@Override
	public void readPrimitiveCollection(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo, ContentType responseFormat)throws ODataApplicationException, ODataLibraryException {

		//Get the last path segment to check if it is function, property, or action
		List<UriResource> uriResources = uriInfo.getUriResourceParts();

		UriResource lastResourceSegment = !uriResources.isEmpty() ? uriResources.get(uriResources.size() - 1) : null;

		// Only a function segment is handled here; instanceof already gives false for a null
		// segment.
		if (lastResourceSegment instanceof UriResourceFunction) {
			// get Edm Function and send to DataProvider
			EdmFunction edmFunction = ODataProcessorHandler.getEdmFunction(lastResourceSegment);
			CdsODataResponse cdsResponse = ODataProcessorHandler.getCdsResponseForOperations(odataRequest, uriInfo, null, edmFunction,dataProvider,requestData,null,serviceMetadata);
			if(cdsResponse.getResponseCode() == HttpStatusCode.OK.getStatusCode()){

				// The cast expects the function's declared return type to be primitive, even
				// though the result is written as a collection.
				EdmPrimitiveType type = (EdmPrimitiveType)edmFunction.getReturnType().getType();
				Property property = cdsResponse.getProperty();
				// The trailing true selects collection output, so the Property is written as a
				// collection of primitive values.
				ODataProcessorHandler.setODataResponseForOperationsBasedOnReturnPreference(odataRequest, odataResponse, responseFormat, edmFunction.getName(), type, cdsResponse, property,odata, serviceMetadata,true);
			}else{
				//Set the Error in response
				ODataProcessorHandler.setODataErrorResponse(odataResponse, cdsResponse, responseFormat, odata);
			}

		}else{
			// An empty path or any non-function segment ends here with HTTP 501 and a localized
			// message.
			ResourceBundle labels = ODataProcessorHandler.getResourceLabel(requestData.getLocale());
			throw new ODataApplicationException(labels.getString("PRIMITIVE_COLLECTION_VALUES_NOT_SUPPORTED"),
					HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), requestData.getLocale());
		}

	}

	@Override
	public void updatePrimitiveCollection(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo, ContentType requestFormat, ContentType responseFormat)
			throws ODataApplicationException, ODataLibraryException {

	}

	@Override
	public void deletePrimitiveCollection(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo)
			throws ODataApplicationException, ODataLibraryException {

	}

	@Override
	public void readComplex(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo, ContentType responseFormat)throws ODataApplicationException, ODataLibraryException {
		//Get the last path segment to check if it is function, property, or action
		List<UriResource> uriResources = uriInfo.getUriResourceParts();

		UriResource lastResourceSegment = !uriResources.isEmpty() ? uriResources.get(uriResources.size() - 1) : null;

		if (lastResourceSegment != null && lastResourceSegment instanceof UriResourceFunction) {
			// get Edm Function and send to DataProvider
			EdmFunction edmFunction = ODataProcessorHandler.getEdmFunction(lastResourceSegment);
			CdsODataResponse cdsResponse = ODataProcessorHandler.getCdsResponseForOperations(odataRequest, uriInfo, null, edmFunction,dataProvider,requestData,null,serviceMetadata);

			if(cdsResponse.getResponseCode() == HttpStatusCode.OK.getStatusCode()){

				// The cast expects a complex return type; other return types raise
				// ClassCastException.
				EdmComplexType type = (EdmComplexType)edmFunction.getReturnType().getType();

				// A complex result comes as a PropertyResult, so the expand option of referenced
				// entities travels with the property to the serializer.
				PropertyResult complexPropertyResult = cdsResponse.getPropertyResult();

				// A separate handler method is used for complex results, taking the PropertyResult
				// in place of a plain Property.
				ODataProcessorHandler.setODataResponseForComplexOperationsBasedOnReturnPreference(odataRequest, odataResponse, responseFormat, edmFunction.getName(), type, cdsResponse, complexPropertyResult, odata, serviceMetadata);
			}else{
				//Set the Error in response
				ODataProcessorHandler.setODataErrorResponse(odataResponse, cdsResponse, responseFormat, odata);
			}

		}else{
			// An empty path or any non-function segment ends here with HTTP 501 and a localized
			// message.
			ResourceBundle labels = ODataProcessorHandler.getResourceLabel(requestData.getLocale());
			throw new ODataApplicationException( labels.getString("COMPLEX_VALUES_NOT_SUPPORTED"),
					HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), requestData.getLocale());
		}
	}

	@Override
	public void updateComplex(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo, ContentType requestFormat, ContentType responseFormat)
			throws ODataApplicationException, ODataLibraryException {

	}

	@Override
	public void deleteComplex(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo)
			throws ODataApplicationException, ODataLibraryException {

	}

	@Override
	public void readComplexCollection(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo, ContentType responseFormat)
			throws ODataApplicationException, ODataLibraryException {
		//Get the last path segment to check if it is function, property, or action
		List<UriResource> uriResources = uriInfo.getUriResourceParts();

		UriResource lastResourceSegment = !uriResources.isEmpty() ? uriResources.get(uriResources.size() - 1) : null;

		if (lastResourceSegment != null && lastResourceSegment instanceof UriResourceFunction) {
			// get Edm Function and send to DataProvider
			EdmFunction edmFunction = ODataProcessorHandler.getEdmFunction(lastResourceSegment);
			CdsODataResponse cdsResponse = ODataProcessorHandler.getCdsResponseForOperations(odataRequest, uriInfo, null, edmFunction,dataProvider,requestData,null,serviceMetadata);

			if(cdsResponse.getResponseCode() == HttpStatusCode.OK.getStatusCode()){

				EdmComplexType type = (EdmComplexType)edmFunction.getReturnType().getType();

				// Complex collections use a plain Property with no expand option, unlike
				// readComplex.
				Property complexProperty = cdsResponse.getProperty();

				ODataProcessorHandler.setODataResponseForComplexCollOperationsBasedOnReturnPreference(odataRequest, odataResponse, responseFormat, edmFunction.getName(), type, cdsResponse, complexProperty, odata, serviceMetadata);
			}else{
				//Set the Error in response
				ODataProcessorHandler.setODataErrorResponse(odataResponse, cdsResponse, responseFormat, odata);
			}

		}else{
			// An empty path or any non-function segment ends here with HTTP 501 and a localized
			// message.
			ResourceBundle labels = ODataProcessorHandler.getResourceLabel(requestData.getLocale());
			throw new ODataApplicationException(labels.getString("COMPLEX_COLLECTION_VALUES_NOT_SUPPORTED"),
					HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), requestData.getLocale());
		}

	}

	@Override
	public void updateComplexCollection(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo, ContentType requestFormat, ContentType responseFormat)
			throws ODataApplicationException, ODataLibraryException {

	}

	@Override
	public void deleteComplexCollection(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo)
			throws ODataApplicationException, ODataLibraryException {

	}

}
