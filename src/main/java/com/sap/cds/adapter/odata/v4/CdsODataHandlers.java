/*
 * Maps each OData HTTP method to a static handler that translates the request into a CDS query and
 * runs it on the request's CdsService. A static table, filled once at class load, serves lookups
 * through getHandler. Each handler builds its target from the service name, the entity name and
 * the URI resource path, and restricts it with a copy of the request's query parameter map. PATCH
 * first reads the addressed row and inserts when nothing matches, otherwise it updates with
 * optional If-Match/If-None-Match conditions. Draft-enabled entities are routed to DraftService
 * calls, and payload or type-resolution failures are caught and returned as error responses.
 */
package com.sap.cds.adapter.odata.v4;

import com.sap.cds.Result;
import com.sap.cds.adapter.odata.v4.exception.CdsProviderException;
import com.sap.cds.adapter.odata.v4.handlers.ODataProcessorHandler;
import com.sap.cds.adapter.odata.v4.processors.api.CdsODataRequest;
import com.sap.cds.adapter.odata.v4.processors.impl.CdsODataResponse;
import com.sap.cds.adapter.odata.v4.processors.impl.PayloadProcessor;
import com.sap.cds.adapter.odata.v4.query.SystemQueryLoader;
import com.sap.cds.adapter.odata.v4.utils.ETagHelper;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.cds.CdsService;
import com.sap.cds.services.draft.DraftService;
import com.sap.cds.services.impl.utils.CqnUtils;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.utils.DraftUtils;
import com.sap.cds.services.utils.ETagUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.Link;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmNavigationProperty;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmReferentialConstraint;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdsODataHandlers {

	/**
	 * Holds one handler per CdsODataEvent constant; it is written only in the static initializer
	 * and only read afterwards.
	 */
	private static final EnumMap<CdsODataEvent, CdsODataHandler> event2Handler = new EnumMap<>(CdsODataEvent.class);

	private static final Logger logger = LoggerFactory.getLogger(CdsODataHandlers.class);

	/**
	 * Compared with the value of the last URI segment to detect a count request.
	 */
	private static final String $COUNT = "$count";

	static {
		event2Handler.put(CdsODataEvent.GET, CdsODataHandlers::get);
		event2Handler.put(CdsODataEvent.PUT, CdsODataHandlers::put);
		event2Handler.put(CdsODataEvent.POST, CdsODataHandlers::post);
		event2Handler.put(CdsODataEvent.PATCH, CdsODataHandlers::patch);
		event2Handler.put(CdsODataEvent.DELETE, CdsODataHandlers::delete);
	}

	/**
	 * All five constants are registered, so a null result only comes from a null event.
	 */
	public static CdsODataHandler getHandler(CdsODataEvent event) {
		return event2Handler.get(event);
	}

	/**
	 * GET data from ODataRequest and fetch records matching the request params
	 */
	public static CdsODataResponse get(CdsODataRequest request, RequestContext context, Locale locale) {
		// ODataApplicationException raised while building or shaping the query is logged and
		// answered with its own status code and message.
		try {
			CdsService cdsService = request.getCdsService();
			List<UriResource> uriResources = request.getUriInfo().getUriResourceParts();
			String qualifiedEntityName = cdsService.getName() + "." + request.getEntity();
			// The select targets the entity reached along the navigation path, with isCreate
			// false, and is restricted by a copy of the query parameter map.
			Select<?> select = Select.from(
					ODataProcessorHandler.handleNavigationPaths(qualifiedEntityName, uriResources, locale, false))
					.matching(valueMap(request));

			// This step and the following ones change the same select object in place before it
			// runs.
			ODataProcessorHandler.handlePrimitives(select, uriResources);
            // if $count is enabled then update column for count
			if (!uriResources.isEmpty()) {
				int lastIndex = uriResources.size() - 1;
				UriResource uriResource = uriResources.get(lastIndex);
				if (uriResource.getSegmentValue().equals($COUNT)) {
					SystemQueryLoader.updateSelectColumnForCount(select);
				}
			}
			// Applies the URI's system query options and the request's count flag to the select.
			SystemQueryLoader.updateSelectQuery(select, request.getUriInfo(), locale, request.isCount());
			Result result = cdsService.run(select);
			// A successful read always answers 200, even when the result has no rows.
			return new CdsODataResponse(200, result);
		} catch (ODataApplicationException e) {
			logger.error(e.getMessage(), e);
			return new CdsODataResponse(e.getStatusCode(), e.getMessage());
		}
	}

	/**
	 * POST an entity and create a new record in the database
	 */
	public static CdsODataResponse post(CdsODataRequest request, RequestContext context, Locale locale) {
		CdsService cdsService = request.getCdsService();
		try {
			// A payload parse failure becomes a response with the exception's status; otherwise
			// insert runs with isCreate false and answers 201.
			Map<String, Object> data = PayloadProcessor.getPayload(request);
			return insert(request, cdsService, data, context, locale, false);
		} catch (CdsProviderException e) {
			logger.error(e.getMessage(), e);
			return new CdsODataResponse(e.getStatusCode(), e.getMessage());
		}
	}

	/**
	 * Helper method to execute GET request
	 * 
	 */
	private static Result executeGetRequest(CdsODataRequest request, CdsService cdsService, Locale locale) {
		// Rebuilds the same path-and-key select as get, without primitives, $count or system query
		// options. PATCH uses it both to test whether the row exists and to reread the row after
		// the update.
		String qualifiedEntityName = request.getCdsService().getName() + "." + request.getEntity();
		CqnSelect select = Select.from(ODataProcessorHandler.handleNavigationPaths(qualifiedEntityName,
				request.getUriInfo().getUriResourceParts(), locale, false)).matching(valueMap(request));
		return cdsService.run(select);
	}

	/**
	 * PATCH the entity and update/create the corresponding data
	 */
	public static CdsODataResponse patch(CdsODataRequest request, RequestContext context, Locale locale) {
		CdsService cdsService = request.getCdsService();
		ResourceBundle labels = ODataProcessorHandler.getResourceLabel(locale);
		// Only URIs whose first segment is an entity set are handled; anything else, including a
		// null UriInfo, gets 400 OPERATION_NOT_ALLOWED.
		if (request.getUriInfo() != null && !request.getUriInfo().getUriResourceParts().isEmpty()
				&& (request.getUriInfo().getUriResourceParts().get(0) instanceof UriResourceEntitySet)) {
			Map<String, Object> data = new HashMap<>();
			EdmEntityType edmEntityType;
			try {
				data = PayloadProcessor.getPayload(request);
				edmEntityType = null;
			} catch (CdsProviderException e) {
				logger.error(e.getMessage(), e);
				return new CdsODataResponse(e.getStatusCode(), e.getMessage());
			}
			
			try {
				// A type-resolution failure is answered with 400, whatever status code the
				// exception itself carries.
				edmEntityType = (EdmEntityType) ODataProcessorHandler.getTargetType(request.getUriInfo(), locale);
			} catch (ODataApplicationException e) {
				logger.error(e.getMessage(), e);
				return new CdsODataResponse(400, e.getMessage());
			}
			
			if (edmEntityType == null) {
				return new CdsODataResponse(400, labels.getString("INVALID_RESOURCE_TYPE"));
			}

			List<Map<String, Object>> boundPayloads = new ArrayList<>();
			// The @odata.bind links of the deserialized entity are expanded into boundPayloads,
			// and the bind keys are removed from data.
			Entity entity = request.getDeserializerResult().getEntity();
			boolean navigationBindingsAvailable = !entity.getNavigationBindings().isEmpty();

			if (navigationBindingsAvailable) {
				applyNavigationBinding(request.getODataRequest().getRawBaseUri(), edmEntityType,
						entity.getNavigationBindings(), data, boundPayloads);
			}

			// A non-null ETag property later makes a precondition header mandatory for the update.
			EdmProperty etagProperty = ETagHelper.getETagEnabledProperty(edmEntityType, context.getModel());
			// The read decides between insert and update.
			Result getResult = executeGetRequest(request, cdsService, locale);

			// if get result is empty then insert actual data
			if (getResult.rowCount() == 0) {
				// URI key values are merged into the payload so the created row carries them;
				// putAll overwrites payload entries that have the same names.
				data.putAll(request.getQueryParameterMap());
				return insert(request, cdsService, data, context, locale, true);
			}

			return updateEntity(request, cdsService, data, boundPayloads, context, labels, locale, etagProperty);
		}

		return new CdsODataResponse(400, labels.getString("OPERATION_NOT_ALLOWED"));
	}

	/**
	 * Updates the addressed row and then rereads it, so the 200 response carries the stored state.
	 * When bindings exist, the first bound payload becomes the update data and all bound payloads
	 * are passed to the run. For example, two collection links give two payloads, and the first
	 * one is the update data.
	 */
	private static CdsODataResponse updateEntity(CdsODataRequest request, CdsService cdsService, Map<String, Object> data,
			List<Map<String, Object>> boundPayloads, RequestContext context, ResourceBundle labels, Locale locale, EdmProperty etagProperty) {
		final Map<String, Object> valueMap = valueMap(request);
		String qualifiedEntityName = cdsService.getName() + "." + request.getEntity();
		CdsEntity entity = context.getModel().getEntity(qualifiedEntityName);
		CqnUpdate update = Update.entity(ODataProcessorHandler.handleNavigationPaths(qualifiedEntityName,
				request.getUriInfo().getUriResourceParts(), locale, false)).data(boundPayloads.isEmpty() ? data : boundPayloads.get(0))
				.matching(valueMap);
		
		// With an ETag property, a request that ETagHelper finds without an ETag header is refused
		// with PRECONDITION_REQUIRED before anything runs.
		if (etagProperty != null) {
			if(!ETagHelper.isETagHeaderInRequest(request)) {
				throw new ServiceException(ErrorStatuses.PRECONDITION_REQUIRED, labels.getString("PRECONDITION_REQUIRED"));
			}
			// Adds the header conditions to the update's filter, so a version mismatch shows up as
			// zero updated rows.
			update = handleETag(update, etagProperty.getName(), request, labels);			
		}
		Result result;
		// The draft path applies only to a draft-enabled entity addressed with
		// IsActiveEntity=false, and the cast relies on the service being a DraftService in that
		// case.
		if (draftEvent(entity, valueMap)) {
			result = ((DraftService) cdsService).patchDraft(update, boundPayloads);
		} else {
			result = cdsService.run(update, boundPayloads);
		}
		
		// Zero rows counts as a version mismatch only when the ETag conditions were applied;
		// without an ETag property, zero rows still leads to the reread.
		if(etagProperty != null && ETagHelper.isETagHeaderInRequest(request) && result.rowCount() == 0) {
			throw new ServiceException(ErrorStatuses.PRECONDITION_FAILED, labels.getString("PRECONDITION_FAILED"));
		}
		
		result = executeGetRequest(request, cdsService, locale);
		
		return new CdsODataResponse(200, result);
	}

	
	/**
	 * PUT the entity and "upsert" the corresponding data
	 */
	public static CdsODataResponse put(CdsODataRequest request, RequestContext context, Locale locale) {
		ResourceBundle labels = ODataProcessorHandler.getResourceLabel(locale);
		CdsService cdsService = request.getCdsService();
		// The same entity-set guard as PATCH; other URIs get 400 OPERATION_NOT_ALLOWED.
		if (request.getUriInfo() != null && !request.getUriInfo().getUriResourceParts().isEmpty()
				&& (request.getUriInfo().getUriResourceParts().get(0) instanceof UriResourceEntitySet)) {
			Map<String, Object> data = new HashMap<>();
			EdmEntityType edmEntityType;
			try {
				data = PayloadProcessor.getPayload(request);
				edmEntityType = null;
			} catch (CdsProviderException e) {
				logger.error(e.getMessage(), e);
				return new CdsODataResponse(e.getStatusCode(), e.getMessage());
			}
			
			try {
				edmEntityType = (EdmEntityType) ODataProcessorHandler.getTargetType(request.getUriInfo(), locale);
			} catch (ODataApplicationException e) {
				logger.error(e.getMessage(), e);
				return new CdsODataResponse(400, e.getMessage());
			}
			
			if (edmEntityType == null) {
				return new CdsODataResponse(400, labels.getString("INVALID_RESOURCE_TYPE"));
			}
			// URI key values override payload entries of the same name, so the upsert entry
			// carries the addressed keys.
			data.putAll(request.getQueryParameterMap());
			
			// Entity types with a stream (media entities) are rejected with 400 before any query
			// runs.
			if(edmEntityType.hasStream()) {
	        	logger.error("Upsert is not allowed on Media entities");
	        	return new CdsODataResponse(400, labels.getString("UPSERT_NOT_ALLOWED"));
			}
			
			String qualifiedEntityName = cdsService.getName() + "." + request.getEntity();
			// isCreate true is passed here, as in the insert branch of PATCH.
			Upsert upsert = Upsert.into(ODataProcessorHandler.handleNavigationPaths(qualifiedEntityName,
					request.getUriInfo().getUriResourceParts(), locale, true)).entry(data);
			Result result = cdsService.run(upsert);
			// Answers 200 whether the upsert created or changed the row.
			return new CdsODataResponse(200, result);
		} 
		return new CdsODataResponse(400, labels.getString("OPERATION_NOT_ALLOWED"));
	}

	/**
	 * Extends the update's filter from the If-Match and If-None-Match headers in that order, and
	 * both can apply to the same update.
	 */
	private static CqnUpdate handleETag(CqnUpdate update, String propertyName, CdsODataRequest request, ResourceBundle labels) {
		
		CqnPredicate etagCheck = null;
		List<String> headerValueList = null;

		// If-Match "*" accepts any version, so no condition is added for it; a null parse result
		// skips this header.
		if ((headerValueList = ETagUtils.parseHeader(request.getHeader("If-Match"))) != null
				&& !headerValueList.contains("*")) {	
			etagCheck = CqnUtils.createCqnPredicateForIfMatch(headerValueList, propertyName);
			update = CqnUtils.enrichedCqn(update, etagCheck);
		}

		if ((headerValueList = ETagUtils.parseHeader(request.getHeader("If-None-Match"))) != null) {
			// If-None-Match "*" cannot hold for a row that exists, so it fails with 412 before the
			// update runs.
			if (headerValueList.contains("*")) {
				throw new ServiceException(ErrorStatuses.PRECONDITION_FAILED, labels.getString("PRECONDITION_FAILED"));
			}
			etagCheck = CqnUtils.createCqnPredicateForIfNoneMatch(headerValueList, propertyName);
			update = CqnUtils.enrichedCqn(update, etagCheck);
		}
		
		return update;
	}

	/**
	 * Builds one payload per bound target: each is a copy of data with the referential-constraint
	 * properties filled from the target's key. For example, a collection binding to Authors(1) and
	 * Authors(2) adds two maps, each with the constraint property set to "1" or "2" respectively.
	 */
	private static void applyNavigationBinding(String rawBaseUri, EdmEntityType edmEntityType,
			List<Link> navigationBindings, Map<String, Object> data, List<Map<String, Object>> boundPayloads) {
		for (Link link : navigationBindings) {
			// The link title is used as the navigation property name.
			EdmNavigationProperty edmNavProperty = edmEntityType.getNavigationProperty(link.getTitle());
			// Removing the bind key before copying keeps it out of this copy and every copy made
			// afterwards, and out of data when data is used as the plain update payload.
			data.remove(edmNavProperty.getName() + "@odata.bind");
			Map<String, Object> clonedData = new HashMap<>();
			clonedData.putAll(data);
			if (edmNavProperty.isCollection()) {
				for (String bindingLink : link.getBindingLinks()) {
					Map<String, Object> propMap = getEntityByReference(edmNavProperty.getType().getKeyPredicateNames(),
							bindingLink, rawBaseUri);
					populatePayloadData(clonedData, edmNavProperty, propMap);
					// A fresh copy is started after each add so that payloads never share one map.
					boundPayloads.add(clonedData);
					clonedData = new HashMap<>();
					clonedData.putAll(data);
				}
			} else {
				String bindingLink = link.getBindingLink();
				Map<String, Object> propMap = getEntityByReference(edmNavProperty.getType().getKeyPredicateNames(),
						bindingLink, rawBaseUri);
				populatePayloadData(clonedData, edmNavProperty, propMap);
				boundPayloads.add(clonedData);
			}
		}
	}

	/**
	 * Each constraint property receives the value of its referenced key, or null when the link did
	 * not contain that key.
	 */
	private static void populatePayloadData(final Map<String, Object> data, EdmNavigationProperty edmNavProperty, final Map<String, Object> propMap) {
		for (EdmReferentialConstraint refConstraint : edmNavProperty.getReferentialConstraints()) {
			String propertyName = refConstraint.getPropertyName();
			String refPropertyName = refConstraint.getReferencedPropertyName();
			data.put(propertyName, propMap.get(refPropertyName));
		}
	}

	/**
	 * Parses the key part of a binding link such as Authors(ID=5,code=7) into key name to raw
	 * string value. A single unnamed key, as in Authors(5), is stored under the first key name,
	 * giving {ID="5"} when ID is the first key; values keep any quotes and are not converted.
	 */
	private static Map<String, Object> getEntityByReference(List<String> keys, String entityId, String rawBaseUri) {
		final Map<String, Object> propMap = new HashMap<String, Object>();
		// Strips an absolute base URI so that only the resource path remains, while relative links
		// pass unchanged.
		if (rawBaseUri != null && entityId.startsWith(rawBaseUri)) {
			entityId = entityId.substring(rawBaseUri.length());
		}
		
		// remove the entity name from url
		entityId = entityId.substring(entityId.indexOf('(')+1, entityId.lastIndexOf(')'));
		String[] keyValuePairs = entityId.split(",");
		for (String keyValuePair : keyValuePairs) {
			String[] pair = keyValuePair.split("=");
			// A pair without '=' is taken as the sole key and ends the loop.
			if(pair.length == 1) {
				propMap.put(keys.get(0), pair[0]);
				break;
			} else {
				propMap.put(pair[0], pair[1]);
			}
		}
		return propMap;

	}

	/**
	 * DELETE the entity and delete the corresponding data from the database
	 */
	public static CdsODataResponse delete(CdsODataRequest request, RequestContext context, Locale locale) {
		CdsService cdsService = request.getCdsService();
		List<UriResource> uriResources = request.getUriInfo().getUriResourceParts();
		String qualifiedEntityName = cdsService.getName() + "." + request.getEntity();
		Map<String, Object> valueMap = valueMap(request);
		CqnDelete delete = Delete.from(
				ODataProcessorHandler.handleNavigationPaths(qualifiedEntityName, uriResources, locale, false)).matching(valueMap);
		CdsEntity entity = context.getModel().getEntity(qualifiedEntityName);
		Result result;
		// For a draft-enabled entity addressed with IsActiveEntity=false, the draft is discarded
		// through cancelDraft instead of running a plain delete.
		if (draftEvent(entity, valueMap)) {
			result = ((DraftService) cdsService).cancelDraft(delete);
		} else {
			result = cdsService.run(delete);
		}
		// Zero affected rows is reported as 404; otherwise the answer is 204 with no body.
		if (result.rowCount() == 0) {
			return new CdsODataResponse(404, "Entity Not Found.");
		}
		return new CdsODataResponse(204);
	}

	/*
	 * retrieve value map for query parameters
	 */
	private static Map<String, Object> valueMap(CdsODataRequest request) {
		// The copy lets callers modify the map without touching the map held by the request.
		return new HashMap<String, Object>(request.getQueryParameterMap());
	}

	/*
	 * insert the entity
	 */
	private static CdsODataResponse insert(CdsODataRequest request, CdsService cdsService, Map<String, Object> data,
			RequestContext context, Locale locale, boolean isCreate) {
		// isCreate is true when PATCH finds no row and false for POST. A draft-enabled entity gets
		// a new draft instead of a plain insert, and the response is 201 either way.
		List<UriResource> uriResources = request.getUriInfo().getUriResourceParts();
		String qualifiedEntityName = cdsService.getName() + "." + request.getEntity();
		Insert insert = Insert.into(ODataProcessorHandler.handleNavigationPaths(qualifiedEntityName, uriResources, locale, isCreate)).entry(data);
		CdsEntity entity = context.getModel().getEntity(qualifiedEntityName);
		Result result;
		if (DraftUtils.isDraftEnabled(entity)) {
			result = ((DraftService) cdsService).newDraft(insert);
		} else {
			result = cdsService.run(insert);
		}
		return new CdsODataResponse(201, result);
	}

	/*
	 * Draft specific events(PATCH, DELETE)
	 */
	private static boolean draftEvent(CdsEntity entity, Map<String, Object> valueMap) {
		// The IsActiveEntity entry must hold a Boolean here; for example, {ID=1,
		// IsActiveEntity=false} on a draft-enabled entity yields true.
		return DraftUtils.isDraftEnabled(entity) && valueMap.containsKey("IsActiveEntity")
				&& (!(Boolean) valueMap.get("IsActiveEntity"));
	}
}
