/*
 * Implements Olingo's OData V4 processor callbacks by turning each HTTP request into a CDS
 * request, running it through a DataProvider, and writing the outcome back onto the Olingo
 * response. Each entry point wraps the raw request and URI info in a CdsODataRequestImpl (with a
 * body deserializer for create and update) and calls the DataProvider with a Methods constant. It
 * then compares the returned status code with that operation's success code to choose between a
 * serialized payload and an error response. Olingo must call init before any request callback,
 * because odata and serviceMetadata are read throughout. Batch parts are dispatched through the
 * facade, and change sets run inside one runtime change-set context that is cancelled on the first
 * failure.
 */
package com.sap.cds.adapter.odata.v4.processors.impl;

import com.sap.cds.Result;
import com.sap.cds.adapter.odata.v4.exception.CdsProviderException;
import com.sap.cds.adapter.odata.v4.handlers.ODataProcessorHandler;
import com.sap.cds.adapter.odata.v4.processors.api.CdsODataRequest;
import com.sap.cds.adapter.odata.v4.processors.api.OlingoAllProcessors;
import com.sap.cds.adapter.odata.v4.utils.DeserializerUtils;
import com.sap.cds.adapter.odata.v4.utils.Methods;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.utils.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.codec.Charsets;
import org.apache.commons.io.IOUtils;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.edm.EdmBindingTarget;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmFunction;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataLibraryException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.ODataServerError;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.batch.BatchFacade;
import org.apache.olingo.server.api.deserializer.batch.BatchOptions;
import org.apache.olingo.server.api.deserializer.batch.BatchRequestPart;
import org.apache.olingo.server.api.deserializer.batch.ODataResponsePart;
import org.apache.olingo.server.api.prefer.PreferencesApplied;
import org.apache.olingo.server.api.serializer.SerializerException;
import org.apache.olingo.server.api.serializer.SerializerResult;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriInfoResource;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceFunction;
import org.apache.olingo.server.api.uri.UriResourceNavigation;
import org.apache.olingo.server.api.uri.queryoption.ExpandItem;
import org.apache.olingo.server.api.uri.queryoption.ExpandOption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericODataProcessor implements OlingoAllProcessors {

	/**
	 * Only processChangeSet logs here, recording exceptions thrown while a change-set member is
	 * handled.
	 */
	private static final Logger logger = LoggerFactory.getLogger(GenericODataProcessor.class);
	/**
	 * Headers copied from the outer batch request onto each inner request that lacks them, so
	 * inner requests keep the protocol version negotiation and credentials of the enclosing call.
	 */
	private static final String[] batchHeaderPropagation = { "OData-Version", "OData-MaxVersion", "Authorization" };
	/**
	 * Both odata and serviceMetadata are null until init runs; every request callback dereferences
	 * them.
	 */
	private OData odata;
	private ServiceMetadata serviceMetadata;

	/**
	 * Created once per processor with the request locale and shared by every callback of this
	 * instance.
	 */
	private DataProvider dataProvider;
	private CdsRequestData requestData;

	/**
	 * requestData supplies the locale, CDS service and runtime that all callbacks use; the
	 * DataProvider is built from the same locale so its messages match.
	 */
	public GenericODataProcessor(CdsRequestData requestData) {
		this.requestData = requestData;
		this.dataProvider = new DataProvider(requestData.getLocale());
	}

	@Override
	public void readEntityCollection(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
			ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {

		// Rejecting $apply first means an unsupported query fails with 501 before any data is
		// read.
		validateOptions(uriInfo.asUriInfoResource());
		readEntityCollection(odataRequest, odataResponse, uriInfo, responseFormat, false);
	}

	@Override
	public void init(OData odata, ServiceMetadata serviceMetadata) {
		this.odata = odata;
		this.serviceMetadata = serviceMetadata;
	}

	@Override
	public void createEntity(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat) throws ODataApplicationException,
			ODataLibraryException {

		// Computed up front because the containment flag changes how the created entity is
		// serialized in the response.
		boolean isContNav = checkIfContNavigation(uriInfo);
		EdmEntityType edmEntityType = (EdmEntityType) ODataProcessorHandler.getTargetType(uriInfo,
				requestData.getLocale());
		EdmBindingTarget edmTarget = ODataProcessorHandler.getEdmEntitySet(serviceMetadata,
				uriInfo.asUriInfoResource(), requestData.getLocale());
		// The deserializer is built from the request format, so the body is parsed according to
		// the client's Content-Type.
		CdsODataRequest cdsRequest = new CdsODataRequestImpl(odataRequest, requestData.getCdsService(), uriInfo,
				DeserializerUtils.createDeserializer(odata, odataRequest, requestFormat, serviceMetadata));
		CdsODataResponse cdsResponse = dataProvider.processChangesetRequest(cdsRequest, requestData.getRuntime(),
				edmTarget, edmEntityType, serviceMetadata, Methods.CREATE);

		// Only 201 Created counts as success; any other code becomes an error response. The
		// Location header is built from the entity set name and the key predicate of the stored
		// entity, e.g. set Books with key ID=5 gives rawBaseUri + "/Books(ID=5)".
		if (cdsResponse.getResponseCode() == HttpStatusCode.CREATED.getStatusCode()) {
			EntityResult entityResult = cdsResponse.getEntityResult();
			String canonicalUrl = edmTarget.getName() + '('
					+ odata.createUriHelper().buildKeyPredicate(edmTarget.getEntityType(), entityResult.getEntity())
					+ ')';
			String location = odataRequest.getRawBaseUri() + '/' + canonicalUrl;
			ODataProcessorHandler.setODataResponseBasedOnReturnPreference(odataRequest, odataResponse, responseFormat,
					edmTarget.getName(), edmEntityType, isContNav, cdsResponse, entityResult, location, odata,
					serviceMetadata);
		} else {
			ODataProcessorHandler.setODataErrorResponse(odataResponse, cdsResponse, responseFormat, odata);
		}
	}

	@Override
	public void deleteEntity(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo)
			throws ODataApplicationException, ODataLibraryException {
		// A delete carries no body, so no deserializer is passed, and no binding target or entity
		// type is resolved.
		CdsODataRequest cdsReq = new CdsODataRequestImpl(odataRequest, requestData.getCdsService(), uriInfo, null);
		CdsODataResponse res = dataProvider.processChangesetRequest(cdsReq, requestData.getRuntime(), null, null,
				serviceMetadata, Methods.DELETE);

		// Only 204 No Content counts as success, and it gets no body, just the status and the SAP
		// messages header. Errors are always written as JSON because Olingo passes no response
		// format for deletes.
		if (res.getResponseCode() == HttpStatusCode.NO_CONTENT.getStatusCode()) {
			odataResponse.setStatusCode(res.getResponseCode());
			ODataProcessorHandler.setSapMessagesHeader(res, odataResponse);
		} else {
			ODataProcessorHandler.setODataErrorResponse(odataResponse, res, ContentType.APPLICATION_JSON, odata);
		}
	}

	@Override
	public void readEntity(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
			ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
		// Same $apply check as the collection read, done before dispatching to the private
		// overload.
		validateOptions(uriInfo.asUriInfoResource());
		readEntity(odataRequest, odataResponse, uriInfo, responseFormat, false);
	}

	@Override
	public void updateEntity(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat) throws ODataApplicationException,
			ODataLibraryException {

		boolean isContNav = checkIfContNavigation(uriInfo);
		EdmEntityType edmEntityType = (EdmEntityType) ODataProcessorHandler.getTargetType(uriInfo,
				requestData.getLocale());
		EdmBindingTarget edmTarget = ODataProcessorHandler.getEdmEntitySet(serviceMetadata,
				uriInfo.asUriInfoResource(), requestData.getLocale());
		CdsODataRequest cdsRequest = new CdsODataRequestImpl(odataRequest, requestData.getCdsService(), uriInfo,
				DeserializerUtils.createDeserializer(odata, odataRequest, requestFormat, serviceMetadata));
		CdsODataResponse cdsResponse = dataProvider.processChangesetRequest(cdsRequest, requestData.getRuntime(),
				edmTarget, edmEntityType, serviceMetadata, Methods.UPDATE);

		// Accepts 200 OK or 201 Created, so an update that ends up creating the entity is also a
		// success. Both paths build the same Location header as createEntity from the entity set
		// name and the returned key.
		if (cdsResponse.getResponseCode() != HttpStatusCode.OK.getStatusCode()
				&& cdsResponse.getResponseCode() != HttpStatusCode.CREATED.getStatusCode())
			ODataProcessorHandler.setODataErrorResponse(odataResponse, cdsResponse, responseFormat, odata);

		else {
			EntityResult entityResult = cdsResponse.getEntityResult();
			String canonicalUrl = edmTarget.getName() + '('
					+ odata.createUriHelper().buildKeyPredicate(edmTarget.getEntityType(), entityResult.getEntity())
					+ ')';
			String location = odataRequest.getRawBaseUri() + '/' + canonicalUrl;
			ODataProcessorHandler.setODataResponseBasedOnReturnPreference(odataRequest, odataResponse, responseFormat,
					edmTarget.getName(), edmEntityType, isContNav, cdsResponse, entityResult, location, odata,
					serviceMetadata);
		}
	}

	/**
	 * Batch processing
	 */
	@Override
	public void processBatch(BatchFacade facade, ODataRequest odataRequest, ODataResponse odataResponse)
			throws ODataApplicationException, ODataLibraryException {

		// Read from the Prefer header; it decides whether a failing part stops the loop or
		// processing carries on with the remaining parts.
		final boolean continueOnError = odata.createPreferences(odataRequest.getHeaders("Prefer")).hasContinueOnError();
		// The boundary of the outer Content-Type is used both to split the request and to frame
		// the response.
		final String boundary = facade.extractBoundaryFromContentType(odataRequest.getHeader("Content-Type"));
		final BatchOptions options = BatchOptions.with().rawBaseUri(odataRequest.getRawBaseUri())
				.rawServiceResolutionUri(odataRequest.getRawServiceResolutionUri()).build();
		final List<BatchRequestPart> parts = odata.createFixedFormatDeserializer()
				.parseBatchRequest(odataRequest.getBody(), boundary, options);
		List<ODataResponsePart> responseParts = new ArrayList<ODataResponsePart>();
		for (BatchRequestPart part : parts) {
			for (ODataRequest req : part.getRequests()) {
				// Headers are propagated before the part is handed to the facade, so the inner
				// handlers already see them.
				for (String header : batchHeaderPropagation)
					propagateHeader(header, odataRequest, req);
			}

			ODataResponsePart responsePart = facade.handleBatchRequest(part);
			responseParts.add(responsePart);
			// Only the first response of a part is inspected. For a change set that failed in
			// processChangeSet, that part holds just the failing response, so index 0 carries the
			// error.
			int statusCode = responsePart.getResponses().get(0).getStatusCode();
			// Codes from 400 to 600 inclusive count as failures. For example, 404 stops processing
			// without continue-on-error while 204 continues. The failing part has already been
			// added, so it still appears in the batch response.
			if (statusCode >= 400 && statusCode <= 600 && !continueOnError) {
				// no more batch requests are processed
				break;
			}

		}

		// The batch as a whole always answers 200; the per-part statuses live inside the multipart
		// body.
		InputStream responseContent = odata.createFixedFormatSerializer().batchResponse(responseParts, boundary);
		odataResponse.setHeader("Content-Type", ContentType.MULTIPART_MIXED + ";boundary=" + boundary);
		odataResponse.setContent(responseContent);
		odataResponse.setStatusCode(HttpStatusCode.OK.getStatusCode());
		// Only continue-on-error is reported back as applied, and only when the client asked for
		// it.
		if (continueOnError) {
			odataResponse.setHeader("Preference-Applied",
					PreferencesApplied.with().continueOnError().build().toValueString());
		}

	}

	/**
	 * An existing non-empty child value always wins; the parent value is copied only when the
	 * child's is empty and the parent's is not.
	 */
	private void propagateHeader(String header, ODataRequest parent, ODataRequest child) {
		if (StringUtils.isEmpty(child.getHeader(header))) {
			String parentHeader = parent.getHeader(header);
			if (!StringUtils.isEmpty(parentHeader))
				child.addHeader(header, parentHeader);
		}
	}

	@Override
	public ODataResponsePart processChangeSet(BatchFacade facade, List<ODataRequest> odataRequests)
			throws ODataApplicationException, ODataLibraryException {
		// Collects successful responses; it is discarded whenever a member fails, because the
		// failure path returns a part holding only the error.
		List<ODataResponse> responses = new ArrayList<ODataResponse>();
		// All requests run inside one change-set context, so marking it for cancel rolls back the
		// members already executed. The first failing member ends the loop and later requests are
		// never run.
		return this.requestData.getRuntime().runInChangeSetContext(transactionalContext -> {

			for (ODataRequest request : odataRequests) {
				try {
					ODataResponse oDataResponse = facade.handleODataRequest(request);
					int statusCode = oDataResponse.getStatusCode();
					// Any status of 400 or above aborts the change set and returns that single
					// response with the change-set flag false.
					if (statusCode >= 400) {
						transactionalContext.markForCancel();
						return new ODataResponsePart(oDataResponse, false);
					}
					responses.add(oDataResponse);
				} catch (ODataApplicationException | ODataLibraryException e) {
					logger.error(e.getMessage(), e);
					transactionalContext.markForCancel();
					ODataResponse errorResponse = new ODataResponse();
					errorResponse.setStatusCode(HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode());
					errorResponse.setContent(IOUtils.toInputStream(e.getMessage(), Charsets.UTF_8));
					return new ODataResponsePart(errorResponse, false);
				}
			}
			// Reached only when every request succeeded, so the part carries all responses in
			// request order, flagged as a change set.
			return new ODataResponsePart(responses, true);
		});
	}

	@Override
	public void processError(ODataRequest odataRequest, ODataResponse odataResponse, ODataServerError serverError,
			ContentType responseFormat) {
		// Error formatting is delegated entirely to the shared handler with this processor's OData
		// factory.
		ODataProcessorHandler.processError(odataRequest, odataResponse, serverError, responseFormat, odata);
	}

	/**
	 * $apply is the only option checked; other query options pass through unchanged.
	 */
	private void validateOptions(UriInfoResource uriInfo) throws ODataApplicationException {

		// $apply is not supported
		if (uriInfo.getApplyOption() != null) {
			ResourceBundle labels = ODataProcessorHandler.getResourceLabel(requestData.getLocale());
			throw new ODataApplicationException(labels.getString("ALL_OPTIONS_NOT_SUPPORTED"),
					HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), requestData.getLocale());
		}

	}

	/*
	 * Returns true if any navigation segment of the path points to a containment target
	 */
	private boolean checkIfContNavigation(UriInfo uriInfo) {
		List<UriResource> pathSegments = uriInfo.getUriResourceParts();
		for (UriResource resource : pathSegments) {
			if (resource instanceof UriResourceNavigation) {
				UriResourceNavigation navResource = (UriResourceNavigation) resource;
				// Returns at the first containment navigation; a path without navigation segments,
				// such as a plain entity set, yields false.
				if (navResource.getProperty().containsTarget()) {
					return true;
				}
			}
		}
		return false;
	}

	private void readEntityCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo,
			ContentType responseFormat, boolean isReference) throws ODataApplicationException, ODataLibraryException {

		final List<UriResource> uriResources = uriInfo.getUriResourceParts();
		// An empty path yields null, which falls through to the plain query branch.
		final UriResource lastResourceSegment = !uriResources.isEmpty() ? uriResources.get(uriResources.size() - 1)
				: null;
		// A trailing function segment means the collection comes from a function call, not from
		// querying an entity set.
		if (lastResourceSegment != null && lastResourceSegment instanceof UriResourceFunction) {
			EdmFunction edmFunction = ODataProcessorHandler.getEdmFunction(lastResourceSegment);
			readFunctionCollection(request, response, uriInfo, responseFormat, edmFunction);
		} else {
			readEntityCollectionInternal(request, response, uriInfo, responseFormat);
		}

	}

	/**
	 * Resolves the result entity type and binding target, then lets the handler execute the
	 * function, passing null in place of an action. Only 200 OK is serialized as a collection;
	 * anything else becomes an error response.
	 */
	private void readFunctionCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo,
			ContentType responseFormat, EdmFunction edmFunction)
			throws ODataApplicationException, CdsProviderException, ODataLibraryException {
		EdmEntityType edmEntityType = (EdmEntityType) ODataProcessorHandler.getTargetType(uriInfo,
				requestData.getLocale());
		EdmBindingTarget edmTarget = ODataProcessorHandler.getEdmEntitySet(serviceMetadata,
				uriInfo.asUriInfoResource(), requestData.getLocale());
		CdsODataResponse cdsResponse = ODataProcessorHandler.getCdsResponseForOperations(request, uriInfo, null,
				edmFunction, dataProvider, requestData, edmTarget.getName(), serviceMetadata);

		if (cdsResponse.getResponseCode() == HttpStatusCode.OK.getStatusCode()) {
			EntityCollection entityCollection = cdsResponse.getEntityCollection();
			SerializerResult serializerResult = ODataProcessorHandler.getSerializedEntityCollection(uriInfo,
					responseFormat, entityCollection, odata, serviceMetadata, edmEntityType, request);
			ODataProcessorHandler.setODataResponse(request, response, serializerResult.getContent(),
					responseFormat.toContentTypeString(), cdsResponse);
		} else
			ODataProcessorHandler.setODataErrorResponse(response, cdsResponse, responseFormat, odata);

	}

	/**
	 * Runs the read as Methods.QUERY without a binding target; the target entity type alone drives
	 * serialization of the returned EntityCollection.
	 */
	private void readEntityCollectionInternal(ODataRequest request, ODataResponse response, UriInfo uriInfo,
			ContentType responseFormat) throws CdsProviderException, ODataApplicationException, ODataLibraryException {

		CdsODataRequest cdsReq = new CdsODataRequestImpl(request, requestData.getCdsService(), uriInfo, null);
		EdmEntityType edmEntityType = (EdmEntityType) ODataProcessorHandler.getTargetType(uriInfo,
				requestData.getLocale());
		CdsODataResponse res = dataProvider.processChangesetRequest(cdsReq, requestData.getRuntime(), null,
				edmEntityType, serviceMetadata, Methods.QUERY);

		if (res.getResponseCode() == HttpStatusCode.OK.getStatusCode()) {
			SerializerResult serializerResult = ODataProcessorHandler.getSerializedEntityCollection(uriInfo,
					responseFormat, res.getEntityCollection(), odata, serviceMetadata, edmEntityType, request);

			ODataProcessorHandler.setODataResponse(request, response, serializerResult.getContent(),
					responseFormat.toContentTypeString(), res);
		} else
			ODataProcessorHandler.setODataErrorResponse(response, res, responseFormat, odata);
	}

	/**
	 * Sums the "count" column over every result row by parsing its string form; e.g. rows with
	 * counts 3 and 4 give 7, and an empty result gives 0. Each row needs a count value whose text
	 * parses as an int.
	 */
	private int getCountValue(ODataRequest request, UriInfo uriInfo, Result data) throws ODataApplicationException {
		int count = 0;

		for (Map<String, Object> result : data.list()) {
			count = count + Integer.parseInt((result.get("count").toString()));
		}
		return count;
	}

	/**
	 * Walks the expand items. A star expands every navigation property of the type one level down;
	 * otherwise the first path segment's name is the key into resultMap, and an empty path uses ""
	 * as the key.
	 */
	private void processExpandResult(ExpandOption expandOption, Map<String, Object> resultMap,
			EdmEntityType edmEntityType) throws ODataApplicationException {

		List<ExpandItem> expandItems = expandOption.getExpandItems();
		for (ExpandItem expandItem : expandItems) {
			if (expandItem.isStar()) {
				// Expand all the nav properties one level down
				for (String navPropName : edmEntityType.getNavigationPropertyNames()) {
					checkExpandedEntities(resultMap, edmEntityType, expandItem, navPropName);
				}
			} else {
				String expandEntityName = !expandItem.getResourcePath().getUriResourceParts().isEmpty()
						? expandItem.getResourcePath().getUriResourceParts().get(0).getSegmentValue()
						: "";
				checkExpandedEntities(resultMap, edmEntityType, expandItem, expandEntityName);
			}
		}

	}

	@SuppressWarnings("unchecked")
	private void checkExpandedEntities(Map<String, Object> resultMap, EdmEntityType edmEntityType,
			ExpandItem expandItem, String expandEntityName) throws ODataApplicationException {

		// A missing or null entry means nothing was expanded under that name, so the map is left
		// as is.
		Object entry = resultMap.get(expandEntityName);
		if (entry != null) {
			if (entry instanceof List) {
				List<Map<String, Object>> list = (List<Map<String, Object>>) entry;
				// Only single-element lists are normalized: a lone row whose values are all null
				// becomes an empty list. Longer lists are left untouched.
				if (list.size() == 1) {
					Map<String, Object> innerMap = list.get(0);
					List<Object> values = innerMap.values().stream().collect(Collectors.toList());
					// All values being null, e.g. {"id": null, "title": null}, marks an empty join
					// row; an empty map also matches, since zero nulls equals size zero.
					if (values.stream().filter(x -> x == null).collect(Collectors.toList()).size() == innerMap.size())
						resultMap.put(expandEntityName, new ArrayList<>());
					// Nested $expand options recurse using the navigation property's target type,
					// so deeper levels are normalized the same way.
					if (expandItem.getExpandOption() != null) {
						EdmEntityType innerEdmEntityType = edmEntityType.getNavigationProperty(expandEntityName)
								.getType();
						processExpandResult(expandItem.getExpandOption(), innerMap, innerEdmEntityType);
					}

				}
			} else if (entry instanceof Map) {
				Map<String, Object> innerMap = (Map<String, Object>) entry;
				List<Object> values = innerMap.values().stream().collect(Collectors.toList());
				// For a to-one expansion an all-null map is replaced by null; e.g. {"author":
				// {"id": null, "name": null}} becomes {"author": null}.
				if (values.stream().filter(x -> x == null).collect(Collectors.toList()).size() == innerMap.size())
					resultMap.put(expandEntityName, null);
				if (expandItem.getExpandOption() != null) {
					EdmEntityType innerEdmEntityType = edmEntityType.getNavigationProperty(expandEntityName).getType();
					processExpandResult(expandItem.getExpandOption(), innerMap, innerEdmEntityType);
				}

			}
		}
	}

	/**
	 * Same dispatch as the collection overload: a trailing function segment goes to function
	 * handling, anything else to a single-entity read.
	 */
	private void readEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType responseFormat,
			boolean isReference) throws ODataApplicationException, ODataLibraryException {

		final List<UriResource> uriResources = uriInfo.getUriResourceParts();
		final UriResource lastResourceSegment = !uriResources.isEmpty() ? uriResources.get(uriResources.size() - 1)
				: null;
		if (lastResourceSegment != null && lastResourceSegment instanceof UriResourceFunction) {
			EdmFunction edmFunction = ODataProcessorHandler.getEdmFunction(lastResourceSegment);
			readFunctionEntity(request, response, uriInfo, responseFormat, edmFunction);
		} else {
			readEntityInternal(request, response, uriInfo, responseFormat);
		}

	}

	private void readEntityInternal(ODataRequest request, ODataResponse response, UriInfo uriInfo,
			ContentType responseFormat)
			throws CdsProviderException, ODataApplicationException, ODataLibraryException, SerializerException {

		CdsODataRequest cdsReq = new CdsODataRequestImpl(request, requestData.getCdsService(), uriInfo, null);
		EdmEntityType edmEntityType = (EdmEntityType) ODataProcessorHandler.getTargetType(uriInfo,
				requestData.getLocale());
		EdmBindingTarget edmTarget = ODataProcessorHandler.getEdmEntitySet(serviceMetadata,
				uriInfo.asUriInfoResource(), requestData.getLocale());
		// Runs as Methods.READ with both the binding target and the entity type, since the
		// serializer needs the entity set name.
		CdsODataResponse res = dataProvider.processChangesetRequest(cdsReq, requestData.getRuntime(), edmTarget,
				edmEntityType, serviceMetadata, Methods.READ);

		if (res.getResponseCode() == HttpStatusCode.OK.getStatusCode()) {
			// Containment is checked only on success because it affects only how the payload is
			// serialized.
			boolean isContNav = checkIfContNavigation(uriInfo);
			SerializerResult serializerResult = ODataProcessorHandler.getSerializedEntity(request,
					res.getEntityResult(), edmEntityType, edmTarget.getName(), responseFormat,
					uriInfo.getSelectOption(), uriInfo.getExpandOption(), isContNav, odata, serviceMetadata);
			ODataProcessorHandler.setODataResponse(request, response, serializerResult.getContent(),
					responseFormat.toContentTypeString(), res);
		} else
			ODataProcessorHandler.setODataErrorResponse(response, res, responseFormat, odata);
	}

	private void readFunctionEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo,
			ContentType responseFormat, EdmFunction edmFunction)
			throws ODataApplicationException, CdsProviderException, SerializerException, ODataLibraryException {

		EdmEntityType edmEntityType = (EdmEntityType) ODataProcessorHandler.getTargetType(uriInfo,
				requestData.getLocale());
		EdmBindingTarget edmTarget = ODataProcessorHandler.getEdmEntitySet(serviceMetadata,
				uriInfo.asUriInfoResource(), requestData.getLocale());
		CdsODataResponse cdsResponse = ODataProcessorHandler.getCdsResponseForOperations(request, uriInfo, null,
				edmFunction, dataProvider, requestData, edmTarget.getName(), serviceMetadata);
		// Function results are always serialized with containment false, unlike
		// readEntityInternal, which derives it from the path.
		if (cdsResponse.getResponseCode() == HttpStatusCode.OK.getStatusCode()) {

			EntityResult entityResult = cdsResponse.getEntityResult();
			SerializerResult serializerResult = ODataProcessorHandler.getSerializedEntity(request, entityResult,
					edmEntityType, edmTarget.getName(), responseFormat, uriInfo.getSelectOption(),
					uriInfo.getExpandOption(), false, odata, serviceMetadata);
			ODataProcessorHandler.setODataResponse(request, response, serializerResult.getContent(),
					responseFormat.toContentTypeString(), cdsResponse);
		} else
			ODataProcessorHandler.setODataErrorResponse(response, cdsResponse, responseFormat, odata);
	}

	@Override
	public void countEntityCollection(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo)
			throws ODataApplicationException, ODataLibraryException {

		validateOptions(uriInfo.asUriInfoResource());
		// Counting uses processRequest rather than processChangesetRequest and passes no
		// deserializer, since $count has no body.
		CdsODataRequest cdsReq = new CdsODataRequestImpl(odataRequest, requestData.getCdsService(), uriInfo, null);
		// A Supplier cannot throw checked exceptions, so the ODataApplicationException is rethrown
		// wrapped in a ServiceException.
		Supplier<CdsODataResponse> cdsODataResponse = () -> {
			try {
				return dataProvider.processRequest(cdsReq, requestData.getRuntime());
			} catch (ODataApplicationException e) {
				throw new ServiceException(e);
			}
		};
		// The handler decides whether a request context must be opened around the supplier before
		// it runs.
		CdsODataResponse res = ODataProcessorHandler.runInReqContextIfNecessary(cdsODataResponse,
				requestData.getRuntime());
		if (res.getResponseCode() == HttpStatusCode.OK.getStatusCode()) {
			// The summed count is written as plain text by Olingo's fixed-format serializer;
			// errors fall back to JSON because no response format is passed in.
			int count = getCountValue(odataRequest, uriInfo, res.getResponseBody());
			ODataProcessorHandler.setODataResponse(odataRequest, odataResponse,
					odata.createFixedFormatSerializer().count(count), ContentType.TEXT_PLAIN.toContentTypeString(),
					res);
		} else
			ODataProcessorHandler.setODataErrorResponse(odataResponse, res, ContentType.APPLICATION_JSON, odata);
	}
}
