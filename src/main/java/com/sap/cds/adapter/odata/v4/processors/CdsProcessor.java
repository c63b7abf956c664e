/*
 * Translates parsed OData V4 requests into CDS query statements and events, runs them against the
 * application service, and wraps the outcome in a response object with an HTTP status.
 * processRequest makes sure a change set and a fresh request context exist. It then dispatches in
 * delegateRequest, by the kind of the last URI segment and the HTTP method, and hands every
 * response, error responses included, to the caller's consumer. The read, write, delete and
 * operation handlers all build their target path from the URI through toPathExpression. They remap
 * element names between the EDMX flavour and the CDS model on the way in and on the way out, and
 * they enforce ETag preconditions. Any failure marks the change set for cancellation.
 */
package com.sap.cds.adapter.odata.v4.processors;

import com.sap.cds.CdsDataProcessor;
import com.sap.cds.Result;
import com.sap.cds.ResultBuilder;
import com.sap.cds.Row;
import com.sap.cds.SessionContext;
import com.sap.cds.adapter.odata.v4.CdsRequestGlobals;
import com.sap.cds.adapter.odata.v4.processors.request.CdsODataRequest;
import com.sap.cds.adapter.odata.v4.processors.response.CdsODataResponse;
import com.sap.cds.adapter.odata.v4.query.NextLinkInfo;
import com.sap.cds.adapter.odata.v4.query.SystemQueryLoader;
import com.sap.cds.adapter.odata.v4.utils.ETagHelper;
import com.sap.cds.adapter.odata.v4.utils.EdmUtils;
import com.sap.cds.adapter.odata.v4.utils.ElementUtils;
import com.sap.cds.adapter.odata.v4.utils.ODataUtils;
import com.sap.cds.adapter.odata.v4.utils.QueryLimitUtils;
import com.sap.cds.adapter.odata.v4.utils.TypeConverterUtils;
import com.sap.cds.adapter.odata.v4.utils.mapper.EdmxFlavourMapper;
import com.sap.cds.impl.DataProcessor;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.cqn.AnalysisResult;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.cds.CdsReadEventContext;
import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.draft.DraftService;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.DraftUtils;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.ListUtils;
import com.sap.cds.services.utils.ResultUtils;
import com.sap.cds.services.utils.SessionContextUtils;
import com.sap.cds.services.utils.model.CdsAnnotations;
import com.sap.cds.services.utils.model.CdsModelUtils;
import com.sap.cds.services.utils.model.CqnUtils;
import com.sap.cds.services.utils.model.StreamUtils;
import com.sap.cds.util.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmKeyPropertyRef;
import org.apache.olingo.commons.api.edm.EdmOperation;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.http.HttpMethod;
import org.apache.olingo.server.api.prefer.Preferences;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriParameter;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceComplexProperty;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;
import org.apache.olingo.server.api.uri.UriResourceKind;
import org.apache.olingo.server.api.uri.UriResourceNavigation;
import org.apache.olingo.server.api.uri.UriResourcePartTyped;
import org.apache.olingo.server.api.uri.UriResourcePrimitiveProperty;
import org.apache.olingo.server.api.uri.UriResourceProperty;
import org.apache.olingo.server.api.uri.UriResourceSingleton;
import org.apache.olingo.server.api.uri.UriResourceValue;
import org.apache.olingo.server.api.uri.queryoption.ExpandOption;
import org.apache.olingo.server.api.uri.queryoption.SelectOption;
import org.apache.olingo.server.api.uri.queryoption.expression.Literal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance can serve many requests: fields are assigned only in the constructor, and all
 * per-request data travels through method parameters.
 */
public class CdsProcessor {

	private static final Logger logger = LoggerFactory.getLogger(CdsProcessor.class);

	/**
	 * Sentinel returned by readById when an If-None-Match read finds no row. get compares it by
	 * identity (==), so only this exact instance produces a 304; any other empty result does not.
	 */
	private static final Result NOT_MODIFIED = ResultBuilder.selectedRows(Collections.emptyList()).result();

	private final CdsRequestGlobals globals;
	/**
	 * requestMapper is applied to incoming segment names and key maps, responseMapper to the
	 * results sent back; both are created for the same EDMX flavour.
	 */
	private final EdmxFlavourMapper requestMapper;
	private final EdmxFlavourMapper responseMapper;
	private final EdmUtils edmUtils;
	private CdsProperties cdsProperties;

	public CdsProcessor(CdsRequestGlobals globals) {
		this.globals = globals;
		this.cdsProperties = globals.getRuntime().getEnvironment().getCdsProperties();
		this.requestMapper = EdmxFlavourMapper.create(globals.getEdmxFlavour(), true);
		this.responseMapper = EdmxFlavourMapper.create(globals.getEdmxFlavour(), false);
		this.edmUtils = new EdmUtils(globals);
	}

	/**
	 * Reuses the change set already open on this thread; otherwise it opens one just for this
	 * request, so markForCancel always has a context to mark.
	 */
	public void processRequest(CdsODataRequest request, Consumer<CdsODataResponse> responseProcessor) {
		ChangeSetContext changeSetContext = ChangeSetContext.getCurrent();
		if (changeSetContext == null) {
			globals.getRuntime().changeSetContext().run(context -> {
				processRequest(request, responseProcessor, context);
				return null;
			});
		} else {
			processRequest(request, responseProcessor, changeSetContext);
		}
	}

	/**
	 * Each request runs in its own request context, with messages cleared and the request bound as
	 * parameters. Exceptions from delegateRequest never escape: they are turned into error
	 * responses after the change set is marked. Exceptions thrown by the response consumer are
	 * rethrown after marking.
	 */
	private void processRequest(CdsODataRequest cdsRequest, Consumer<CdsODataResponse> responseProcessor, ChangeSetContext changeSetContext) {
		globals.getRuntime().requestContext().clearMessages().parameters(cdsRequest).run(c -> {
			CdsODataResponse cdsResponse;
			try {
				cdsResponse = delegateRequest(cdsRequest);
			} catch (ServiceException e) {
				markForCancel(changeSetContext, e);
				// Status range check, lower bound inclusive and upper bound exclusive: 503 is
				// logged as an error, while 404 or 412 is logged only at debug level.
				if (e.getErrorStatus().getHttpStatus() >= 500 && e.getErrorStatus().getHttpStatus() < 600) {
					logger.error(e.getMessage(), e);
				} else {
					logger.debug(e.getMessage(), e);
				}

				cdsResponse = ODataUtils.toErrorResponse(e, globals);
			} catch (Throwable e) {
				markForCancel(changeSetContext, e);
				logger.error(e.getMessage(), e);
				// Anything that is not a ServiceException is reported as a generic server error,
				// with the original throwable kept as the cause.
				cdsResponse = ODataUtils.toErrorResponse(new ErrorStatusException(ErrorStatuses.SERVER_ERROR, e), globals);
			}

			try {
				responseProcessor.accept(cdsResponse);
			} catch (Throwable t) {
				markForCancel(changeSetContext, t);
				throw t;
			}
		});
	}

	private void markForCancel(ChangeSetContext changeSet, Throwable e) {
		changeSet.markForCancel();
		logger.info("Exception marked the ChangeSet {} as cancelled: {}", changeSet.getId(), e.getMessage());
	}

	/**
	 * Property and $value targets support GET, and PUT/DELETE/PATCH, which all go to patch. POST
	 * is accepted there only for collection-valued properties, where it appends. Entity and
	 * collection targets map each method to its handler, and a PATCH carrying a delta payload goes
	 * to deltaCollection. Any other method yields NOT_IMPLEMENTED.
	 */
	private CdsODataResponse delegateRequest(CdsODataRequest request) {
		UriResource lastResource = request.getLastResource();
		HttpMethod method = request.getODataRequest().getMethod();

		UriResourceKind kind = lastResource.getKind();
		switch (kind) {
		case action:
		case function:
			return operation(request);
		case primitiveProperty:
		case complexProperty:
		case value:
			switch (method) {
			case GET:
				return get(request, true);
			case POST: {
				boolean isCollection = false;

				// For a $value segment neither branch applies, so isCollection stays false and the
				// POST is rejected.
				if (kind.equals(UriResourceKind.complexProperty)) {
					isCollection = ((UriResourceComplexProperty) lastResource).getProperty().isCollection();
				} else if (kind.equals(UriResourceKind.primitiveProperty)) {
					isCollection = ((UriResourcePrimitiveProperty) lastResource).getProperty().isCollection();
				}

				if (isCollection)
					return patch(request);
				throw new ErrorStatusException(ErrorStatuses.NOT_IMPLEMENTED);
			}
			case PUT:
			case DELETE:
			case PATCH:
				return patch(request);
			default:
				throw new ErrorStatusException(ErrorStatuses.NOT_IMPLEMENTED);
			}
		default:
			switch (method) {
			case GET:
				return get(request, true);
			case POST:
				return post(request);
			case PUT:
				return put(request);
			case DELETE:
				return delete(request);
			case PATCH:
				if (request.isDeltaCollection()) {
					return deltaCollection(request);
				}

				return patch(request);
			default:
				throw new ErrorStatusException(ErrorStatuses.NOT_IMPLEMENTED);
			}
		}
	}

	/**
	 * The element path of the property segments after the last entity or navigation segment, e.g.
	 * "dimensions.height" for Books(1)/dimensions/height; the first segment is remapped.
	 */
	private String propertyPath(CdsODataRequest request, CdsEntity entity) {
		List<String> names = new ArrayList<>();
		for (UriResource part : request.getUriInfo().getUriResourceParts()) {
			if (part instanceof UriResourceProperty) {
				// Only the first property name is remapped against the entity; later names belong
				// to nested structured types and are kept as they stand.
				names.add(names.isEmpty() ? requestMapper.remap(part.getSegmentValue(), entity) : part.getSegmentValue());
			} else if (part.getKind() != UriResourceKind.value) {
				// Any non-property segment other than $value resets the list, so only the trailing
				// property segments count; $value is skipped without resetting, so
				// Books(1)/title/$value still yields "title".
				names.clear();
			}
		}
		return String.join(".", names);
	}

	/**
	 * The remap flag is false only when patch reads the current collection values, because it must
	 * find them under the CDS element name. SystemQueryLoader applies $filter, $orderby, paging
	 * and similar options and may return several selects. Single-entity reads use the first of
	 * them, and collection reads run them all through query.
	 */
	private CdsODataResponse get(CdsODataRequest request, boolean remap) {
		final ApplicationService applicationService = globals.getApplicationService();
		final CdsEntity entity = request.getLastEntity();
		final CdsService cdsServiceModel = applicationService.getDefinition();

		String contentType = null;
		String contentDispoFilename = null;
		String contentDispoType = null;
		UriResource lastResource = request.getLastResource();
		UriInfo uriInfo = request.getUriInfo();

		Map<String, Object> parameters = new HashMap<>();
		Select<?> select = Select.from(toPathExpression(uriInfo.getUriResourceParts(), parameters));

		// Transformations in $apply are preserved if they are enabled in the runtime properties or
		// the service carries the apply-transformations annotation.
		boolean preserveTrafos = false;
		preserveTrafos |= cdsProperties.getOdataV4().getApply().getTransformations().isEnabled();
		preserveTrafos |= CdsAnnotations.ODATA_APPLY_TRANSFORMATIONS.isTrue(cdsServiceModel);
		SystemQueryLoader queryLoader = SystemQueryLoader.create(requestMapper, globals.getEdmxFlavour(), cdsProperties,
				preserveTrafos);
		List<Select<?>> selects = queryLoader.updateSelectQuery(select, uriInfo, entity);
		String mediaTypeElementName = null;
		String contentDispoElementName = null;

		switch (lastResource.getKind()) {
		case primitiveProperty:
		case complexProperty:
			EdmProperty property = ((UriResourceProperty) lastResource).getProperty();
			String elementName = propertyPath(request, entity);
			CdsElement element = entity.findElement(elementName).orElse(null);
			// For a stream property the stream column is selected together with the media type and
			// filename elements whenever the annotations name such elements. Otherwise fixed
			// values are taken from the annotations, and the row values are read back after the
			// query.
			if (property.getType().getFullQualifiedName().getFullQualifiedNameAsString().equals("Edm.Stream")) {
				List<CqnSelectListItem> columns = new ArrayList<>();
				columns.add(ElementUtils.aliasedGet(elementName));

				mediaTypeElementName = StreamUtils.getCoreMediaTypeElement(element);
				if (!StringUtils.isEmpty(mediaTypeElementName)) {
					columns.add(getSelectListItem(mediaTypeElementName));
				} else {
					contentType = StreamUtils.getCoreMediaTypeValue(element);
				}

				contentDispoElementName = StreamUtils.getContentDispositionFilenameElement(element);
				if (!StringUtils.isEmpty(contentDispoElementName)) {
					columns.add(getSelectListItem(contentDispoElementName));
				} else {
					contentDispoFilename = StreamUtils.getContentDispositionFilenameValue(element);
				}

				contentDispoType = StreamUtils.getContentDispositionTypeValue(element);

				select.columns(columns);
			} else
				select.columns(ElementUtils.aliasedGet(elementName).as(property.getName()));

			break;
		case value:
			UriResourcePartTyped lastTypedResource = request.getLastTypedResource();
			if (lastTypedResource.getKind() == UriResourceKind.primitiveProperty) {
				EdmProperty valueProperty = ((UriResourcePrimitiveProperty) lastTypedResource).getProperty();
				select.columns(ElementUtils.aliasedGet(propertyPath(request, entity)).as(valueProperty.getName()));
			} else {
				throw new ErrorStatusException(CdsErrorStatuses.UNEXPECTED_URI_RESOURCE, lastTypedResource.getKind());
			}
			break;
		case count:
			// $count replaces all columns with a single count column named "count".
			select.columns(CQL.count().as("count"));
			break;
		default:
			// Entity and collection reads get their columns from $select and $expand, applied to
			// each select.
			selects.forEach(s -> queryLoader.updateSelectColumns(s, uriInfo, entity));
			break;
		}

		boolean hasETag = ETagHelper.hasETag(entity);

		boolean keysSpecified = false;
		if (select.from().isRef()) {
			CqnAnalyzer analyzer = CqnAnalyzer.create(globals.getModel());
			AnalysisResult analysis = analyzer.analyze(select.ref());
			long keyCount = analysis.targetEntity().keyElements().count();
			// Keys count as specified only if the target entity has key elements and every one of
			// them is given. An entity with keys ID and IsActiveEntity addressed by ID alone gives
			// 1 of 2, so this is false; an entity without keys is always false.
			keysSpecified = keyCount > 0 && analysis.targetKeyValues().size() == keyCount;
		}

		// A single-entity read is also chosen when the last entity segment is not a collection, as
		// for a singleton or a to-one navigation.
		final boolean readById = keysSpecified || !request.getLastEntityResource(true).isCollection();
		if (readById) {
			Select<?> readByIdSelect = selects.get(0);
			Result result = readById(request, applicationService, entity, parameters, readByIdSelect, hasETag);

			if (result == NOT_MODIFIED) {
				return new CdsODataResponse(304, result);
			}
			// The media type and filename are looked up in the row by their CDS element names,
			// which is why this happens before remapResult renames elements.
			if (!StringUtils.isEmpty(mediaTypeElementName)) {
				contentType = (String) DataUtils.getOrDefault(result.single(), mediaTypeElementName, null);
			}
			if (!StringUtils.isEmpty(contentDispoElementName)) {
				contentDispoFilename = (String) DataUtils.getOrDefault(result.single(), contentDispoElementName, null);
			}
			if (remap) {
				result = remapResult(result, entity, readByIdSelect);
			}

			return new CdsODataResponse(200, result, null, contentType, contentDispoFilename, contentDispoType);
		}

		// Only collection reads get limit and pagination handling. The next link is derived from
		// the returned rows and from the statement the read handlers actually ran.
		final QueryLimitUtils queryLimitHandler = new QueryLimitUtils(cdsServiceModel, entity, uriInfo,
				cdsProperties.getQuery().getLimit());
		queryLimitHandler.handlePagination(selects);

		// A $apply option marks the read as analytical; query then fills in null values for
		// requested aliases that the result omitted.
		boolean analyticsQuery = uriInfo.getApplyOption() != null;
		Pair<Result, CqnSelect> resultPair = query(applicationService, entity, parameters, selects, analyticsQuery,
				remap);

		NextLinkInfo nextLinkInfo = queryLimitHandler.generateNextLink(resultPair.getLeft(), resultPair.getRight());

		return new CdsODataResponse(200, resultPair.getLeft(), nextLinkInfo, contentType, contentDispoFilename,
				contentDispoType);
	}

	/**
	 * With an ETag header, If-None-Match: * on a read always fails. Otherwise the header's
	 * predicate is added to the select. Zero rows then means the precondition filtered the row
	 * out: a present If-None-Match gives NOT_MODIFIED, and anything else fails with ETAG_FAILED.
	 * Zero rows without an ETag header is reported as not found, with the target keys in the
	 * message.
	 */
	private Result readById(CdsODataRequest request, ApplicationService applicationService, CdsEntity entity,
			Map<String, Object> parameters, Select<?> select, boolean hasETag) {
		// adds ETag predicate
		if (hasETag && ETagHelper.isETagHeaderInRequest(request)) {
			if (ETagHelper.hasStar(request, "If-None-Match"))
				throw new ErrorStatusException(CdsErrorStatuses.ETAG_FAILED);
			select = CqnUtils.addWhere(select, ETagHelper.getETagPredicate(request, entity));
		}

		Result result = applicationService.run(select, parameters);
		long rowCount = result.rowCount();

		if (hasETag && ETagHelper.isETagHeaderInRequest(request) && rowCount == 0) {
			if (request.getHeader("If-None-Match") != null)
				return NOT_MODIFIED;
			throw new ErrorStatusException(CdsErrorStatuses.ETAG_FAILED);
		}
		if (rowCount == 0) {
			throw new ErrorStatusException(CdsErrorStatuses.ENTITY_INSTANCE_NOT_FOUND, entity.getQualifiedName(),
					CdsModelUtils.getTargetKeysAsString(globals.getModel(), select));
		}
		return result;
	}

	/**
	 * Each select is emitted as a read event rather than run directly, so the statement as changed
	 * by the event handlers can be read back. The rows of all selects are concatenated in order.
	 * The inline count and the statement used for the next link come from the first select only.
	 */
	private Pair<Result, CqnSelect> query(ApplicationService applicationService, CdsEntity entity,
			Map<String, Object> parameters, List<Select<?>> selects, boolean analyticsQuery, boolean remap) {
		List<Row> allRows = new ArrayList<>();
		final long[] inlineCount = new long[selects.size()];
		CqnSelect statement = null;

		for (int i = 0; i < selects.size(); i++) {
			Select<?> select = selects.get(i);

			CdsReadEventContext readEvent = CdsReadEventContext.create(entity.getQualifiedName());
			readEvent.setCqn(select);
			readEvent.setCqnNamedValues(parameters);
			applicationService.emit(readEvent);
			Result result = readEvent.getResult();
			inlineCount[i] = result.inlineCount();

			// add null values to the result for each requested aliased value which is not
			// returned by the select.
			// We also consider aliased (nested) columns and add them to the result.
			if (analyticsQuery) {
				// The keys are the display names of the value items, such as "amount" or
				// "author.name"; expands and other non-value items are ignored.
				final Set<String> keys = select.items().stream().filter(CqnSelectListItem::isValue)
						.map(item -> item.asValue().displayName()).collect(Collectors.toSet());
				result.forEach(r -> addNullsForOmittedValues(r, keys));
			}
			// Each select's rows are remapped against that same select, so expand detection looks
			// at the columns that produced them.
			if (remap)
				result = remapResult(result, entity, select);
			result.forEach(allRows::add);
			// only use returned select for further paging processing
			if (i == 0)
				statement = readEvent.getCqn();
		}

		return Pair.of(ResultBuilder.selectedRows(allRows).inlineCount(inlineCount[0]).result(), statement);
	}

	private static void addNullsForOmittedValues(Map<String, Object> r, Set<String> keys) {
		for (String key : keys) {
			addNullForOmittedValue(r, key);
		}
	}

	@SuppressWarnings("unchecked")
	private static void addNullForOmittedValue(Map<String, Object> r, String key) {
		int i = key.indexOf('.');
		if (i == -1) {
			if (!r.containsKey(key)) {
				r.put(key, null);
			}
		} else {
			String seg = key.substring(0, i);
			Map<String, Object> inner = (Map<String, Object>) r.computeIfAbsent(seg, s -> new HashMap<>());
			addNullForOmittedValue(inner, key.substring(i + 1));
		}
	}

	/**
	 * The key filter on the last path segment is cleared, so the insert targets the entity set or
	 * navigation collection instead of one instance. When patch falls back here, it has already
	 * copied the URL keys into the body, so the new entity gets those keys.
	 */
	private CdsODataResponse post(CdsODataRequest request) {
		final ApplicationService applicationService = globals.getApplicationService();
		final CdsEntity entity = request.getLastEntity();
		Map<String, Object> entityData = request.getBodyMap();
		StructuredType<?> ref = toPathExpression(request.getUriInfo().getUriResourceParts(), new HashMap<>());
		ref.filter((CqnPredicate) null);

		Insert insert = Insert.into(ref).entry(entityData);

		Result result;
		// Draft-enabled targets are created as drafts through the draft service, which is why the
		// application service is cast here.
		if (isForDraft(entity, ref, entityData)) {
			result = ((DraftService) applicationService).newDraft(insert);
		} else {
			result = applicationService.run(insert);
		}

		return new CdsODataResponse(201, remapResult(result, entity, null));
	}

	/**
	 * Decision order: the entity is not draft-enabled, so no draft; an explicit IsActiveEntity in
	 * the body wins; then the nearest path segment that has an IsActiveEntity key, walking from
	 * the target back to the root. Failing both, a draft is created unless the entity has the
	 * new-action annotation and the post-active property is not explicitly false.
	 */
	private boolean isForDraft(CdsEntity entity, StructuredType<?> ref, Map<String, Object> entityData) {
		if (!DraftUtils.isDraftEnabled(entity)) {
			return false;
		}

		Object isActiveEntity = entityData.get("IsActiveEntity");
		if (isActiveEntity != null) {
			return !(boolean) isActiveEntity;
		}

		CqnAnalyzer analyzer = CqnAnalyzer.create(globals.getModel());
		Iterator<ResolvedSegment> segs = analyzer.analyze(ref.asRef()).reverse();
		while (segs.hasNext()) {
			Map<String, Object> targetKeys = segs.next().keyValues();
			if (targetKeys.containsKey("IsActiveEntity")) {
				return Boolean.FALSE.equals(targetKeys.get("IsActiveEntity"));
			}
		}

		Boolean postActive = cdsProperties.getDrafts().getPostActive();

		// The property, when set, overrides the annotation-based default. Traced: property unset
		// with the annotation present gives true here, and the method then returns false, an
		// active insert. Property true with no annotation returns true, a draft.
		boolean effectivePostActive = postActive != null ? postActive.booleanValue()
				: CdsAnnotations.DRAFT_ROOT_NEW_ACTION.getOrDefault(entity) != null;

		if (effectivePostActive) {
			return CdsAnnotations.DRAFT_ROOT_NEW_ACTION.getOrDefault(entity) == null;
		}

		return true;
	}

	/**
	 * PUT replaces the whole entity. Elements that have default values get their defaults unless
	 * the generator is told the value is null, which keeps null. defaultToNull then nulls the
	 * remaining omitted plain elements, and the completed data goes through patch's
	 * update-or-insert path.
	 */
	private CdsODataResponse put(CdsODataRequest request) {
		CdsEntity entity = request.getLastEntity();
		Map<String, Object> entityData = request.getBodyMap();

		SessionContext sessionContext = SessionContextUtils.toSessionContext(
				RequestContext.getCurrent(globals.getRuntime()));
		DataUtils dataUtils = DataUtils.create(() -> sessionContext, 7);
		CdsDataProcessor processor = DataProcessor.create()
				.addGenerator((p, e, t) -> DataUtils.hasDefaultValue(e, t),
							  (p, e, isNull) -> isNull ? null : dataUtils.defaultValue(e))
				.action((CdsStructuredType type, Map<String, Object> data) -> defaultToNull(type, data));
		processor.process(entityData, entity);
		return patch(request);
	}

	@SuppressWarnings("unchecked")
	private static void defaultToNull(CdsStructuredType type, Map<String, Object> data) {
		// collect the elements referenced in association ON conditions as potential FKs,
		// then set all other non-key primitive elements missing in the data to null
		List<String> potentialFkElements = new ArrayList<>();
		// The paths come from a recursive walk over structured elements. For associations nested
		// below the top level, the remainder of the path after its first dot is put in front of
		// each ON-condition reference.
		Map<String, CdsElement> assocs = ElementUtils.recursiveElements(type, ee -> ee.getType().isAssociation());
		assocs.forEach((path, elem) -> {
			int firstDot = path.indexOf(".");
			elem.getType().as(CdsAssociationType.class).onCondition().ifPresent(onC ->
				onC.accept(new CqnVisitor() {
					@Override
					public void visit(CqnElementRef elementRef) {
						Stream<String> ids = elementRef.stream().map(CqnReference.Segment::id);
						if (firstDot >= 0) {
							String parentPath = path.substring(firstDot + 1);
							ids = Stream.concat(Stream.of(parentPath), ids);
						}
						String fk = ids.collect(Collectors.joining("."));
						potentialFkElements.add(fk);
					}
				}));
			});
		// Keys, associations, elements annotated as the foreign key of an association, and
		// collected ON-condition references are never nulled. Values already present in the data
		// are kept, so only omitted elements become null.
		ElementUtils.recursiveElements(type, e -> !e.isKey() && !e.getType().isAssociation() && CdsAnnotations.ODATA_FOREIGN_KEY_FOR.getOrDefault(e) == null)
			.keySet()
			.stream()
			.filter(e -> !potentialFkElements.contains(e))
			.filter(e -> !DataUtils.containsKey(data, e, true))
			.forEach(e -> DataUtils.putPath(data, e, null));
	}

	/**
	 * The request has already split the delta payload into delete and upsert lists. Deletes run
	 * first, as one key-parameterized delete over all listed rows, and the upserts run afterwards,
	 * so a row in both lists ends up upserted. The response is a 204 with an empty result.
	 */
	@SuppressWarnings("unchecked")
	private CdsODataResponse deltaCollection(CdsODataRequest request) {
		ApplicationService applicationService = globals.getApplicationService();
		StructuredType<?> ref = toPathExpression(request.getUriInfo().getUriResourceParts(), new HashMap<>());

		Map<String, Object> bodyMap = request.getBodyMap();
		List<Map<String, Object>> deleteData = (List<Map<String, Object>>) bodyMap.get(CdsODataRequest.DELTA_DELETE);

		if (!deleteData.isEmpty()) {
			CdsEntity entity = request.getLastEntity();
			CqnDelete delete = Delete.from(ref).byParams(com.sap.cds.util.CdsModelUtils.keyNames(entity));

			applicationService.run(delete, deleteData);
		}

		List<Map<String, Object>> upsertData = (List<Map<String, Object>>) bodyMap.get(CdsODataRequest.DELTA_UPSERT);
		if (!upsertData.isEmpty()) {
			CqnUpsert upsert = Upsert.into(ref).entries(upsertData);
			applicationService.run(upsert);
		}

		return new CdsODataResponse(204, ResultBuilder.insertedRows(Collections.emptyList()).result());
	}

	@SuppressWarnings("unchecked")
	private CdsODataResponse patch(CdsODataRequest request) {
		ApplicationService applicationService = globals.getApplicationService();
		CdsEntity entity = request.getLastEntity();
		Map<String, Object> entityData = request.getBodyMap();

		StructuredType<?> ref = toPathExpression(request.getUriInfo().getUriResourceParts(), new HashMap<>());
		AnalysisResult analysis = CqnAnalyzer.create(globals.getModel()).analyze(ref.asRef());
		entityData.putAll(analysis.targetKeyValues());

		boolean isStreamProperty = false;
		boolean isCollectionProperty = false;
		UriResource lastResource = request.getLastResource();
		String elementName = null;

		if (lastResource instanceof UriResourceProperty) {
			UriResourceProperty property = (UriResourceProperty) lastResource;
			EdmProperty edmProperty = property.getProperty();
			isCollectionProperty = edmProperty.isCollection();
			elementName = requestMapper.remap(edmProperty.getName(), entity);

			if (edmProperty.getType().getFullQualifiedName().getFullQualifiedNameAsString().equals("Edm.Stream")) {
				isStreamProperty = true;

				String contentType = request.getHeader("Content-Type");
				String mediaTypeElement = StreamUtils.getCoreMediaTypeElement(entity.findElement(elementName).orElse(null));

				if (mediaTypeElement != null) {
					DataUtils.putPath(entityData, mediaTypeElement, contentType);
				}
			}
		}

		// Appending needs the current values: they are read without remapping so that row.get
		// finds the CDS element name. Existing [a, b] plus body [c] becomes [a, b, c], and a
		// missing existing list counts as empty.
		if (elementName != null &&		// POST to a collection property appends to the existing values
			isCollectionProperty &&
			request.getODataRequest().getMethod().equals(HttpMethod.POST)) {

			CdsODataResponse cdsODataResponse = get(request, false);

			Row row = cdsODataResponse.getResult().single();
			List<Object> existingValues = (List<Object>) row.get(elementName);
			if (existingValues == null) {
				existingValues = new ArrayList<>();
			}
			List<Object> addedValues = (List<Object>) DataUtils.getOrDefault(entityData, elementName, new ArrayList<>());
			existingValues.addAll(addedValues);
			DataUtils.putPath(entityData, elementName, existingValues);
		}

		long rowCount = 0;
		Result updateResult = null;
		// If-None-Match: * means create only: the update is skipped, so rowCount stays 0 and the
		// request falls through to the insert. A unique-constraint violation there means the
		// entity already exists and becomes ETAG_FAILED.
		boolean ifNoneMatchStar = ETagHelper.hasStar(request, "If-None-Match");
		if (!ifNoneMatchStar) {
			// Note
			// To ensure that the set of entities remains consistent while executing the
			// operation. the values of the ETags defined for the entities affected by the
			// operation MUST be checked to determine whether they meet the precondition
			// expressed in the request.

			CqnUpdate updateStatement = Update.entity(ref).data(entityData);

			boolean hasETag = ETagHelper.hasETag(entity);

			// Updates to ETag-enabled entities require an ETag header, and its predicate is added
			// to the update. A stale ETag therefore updates 0 rows and fails instead of
			// overwriting.
			if (hasETag) {
				if (!ETagHelper.isETagHeaderInRequest(request)) {
					throw new ErrorStatusException(CdsErrorStatuses.ETAG_REQUIRED);
				}
				updateStatement = CqnUtils.addWhere(updateStatement, ETagHelper.getETagPredicate(request, entity));
			}

			updateResult = applicationService.run(updateStatement);
			rowCount = updateResult.rowCount();
			if (hasETag && rowCount == 0) {
				throw new ErrorStatusException(CdsErrorStatuses.ETAG_FAILED);
			}
		}
		// Nothing was updated. A primitive property or $value target cannot be created, so it is
		// reported as not found. If-Match: * demands an existing entity. In every other case the
		// entity is inserted.
		if (rowCount == 0) {
			if ((lastResource instanceof UriResourcePrimitiveProperty) ||
				(lastResource instanceof UriResourceValue)) {
				throw new ErrorStatusException(CdsErrorStatuses.ENTITY_INSTANCE_NOT_FOUND, entity.getQualifiedName(), CdsModelUtils.getTargetKeysAsString(globals.getModel(), ref.asRef()));
			}
			// If-Match: * requires an existing entity
			if (ETagHelper.hasStar(request, "If-Match")) {
				throw new ErrorStatusException(CdsErrorStatuses.ETAG_FAILED);
			}
			// upsert
			try {
				return post(request);
			} catch (ServiceException e) {
				if (ifNoneMatchStar && e.getErrorStatus() == CdsErrorStatuses.UNIQUE_CONSTRAINT_VIOLATED) {
					throw new ErrorStatusException(CdsErrorStatuses.ETAG_FAILED, e);
				}
				throw e;
			}
		}

		// Unless return=minimal was requested or a stream was written, the entity is re-read with
		// the request's query options and returned with 200. Otherwise a 204 carries the update
		// result.
		if (request.getReturnPreference() != Preferences.Return.MINIMAL && !isStreamProperty) {
			Map<String, Object> parameters = new HashMap<>();
			Select<?> select = Select.from(toPathExpression(request.getUriInfo().getUriResourceParts(), parameters));
			select = SystemQueryLoader.create(requestMapper, globals.getEdmxFlavour(), cdsProperties).updateSelect(select, request.getUriInfo(), entity);
			Result readResult = applicationService.run(select, parameters);
			return new CdsODataResponse(200, remapResult(readResult, entity, select));
		} else {
			// add the target keys to the update result
			Map<String, Object> targetKeys = CqnAnalyzer.create(globals.getModel()).analyze(ref.asRef()).targetKeyValues();
			// The URL keys are added to the single update row, so the remapped result identifies
			// the updated instance.
			updateResult.single().putAll(targetKeys);
			return new CdsODataResponse(204, remapResult(updateResult, entity, null));
		}
	}

	/**
	 * Deleting an ETag-enabled entity requires an ETag header, and If-None-Match: * always fails.
	 * If no row is deleted and an ETag predicate was used, a mismatch cannot be told apart from a
	 * missing entity, so both are reported as ETAG_FAILED; without an ETag the result is not
	 * found.
	 */
	private CdsODataResponse delete(CdsODataRequest request) {
		ApplicationService applicationService = globals.getApplicationService();
		CqnDelete delete = Delete.from(toPathExpression(request.getUriInfo().getUriResourceParts(), new HashMap<>()));
		CdsEntity entity = request.getLastEntity();

		boolean hasETag = ETagHelper.hasETag(entity);
		if (hasETag) {
			if (!ETagHelper.isETagHeaderInRequest(request)) {
				throw new ErrorStatusException(CdsErrorStatuses.ETAG_REQUIRED);
			}
			if (ETagHelper.hasStar(request, "If-None-Match")) {
				throw new ErrorStatusException(CdsErrorStatuses.ETAG_FAILED);
			}
			delete = CqnUtils.addWhere(delete, ETagHelper.getETagPredicate(request, entity));
		}

		Result result = applicationService.run(delete);
		if (result.rowCount() == 0) {
			if (hasETag) {
				throw new ErrorStatusException(CdsErrorStatuses.ETAG_FAILED);
			}
			throw new ErrorStatusException(CdsErrorStatuses.ENTITY_INSTANCE_NOT_FOUND, entity.getQualifiedName(), CdsModelUtils.getTargetKeysAsString(globals.getModel(), delete));
		}
		return new CdsODataResponse(204);
	}

	/**
	 * Bound operations first check the ETag with a separate read, then receive the bound target as
	 * a select under "cqn". Body parameters become context entries under their own names, and
	 * handlers are expected to leave the return value under "result". Simple return types become
	 * one row keyed by the operation name; iterables become rows; a map becomes one row; any other
	 * value, or a ClassCastException while converting, is rejected as an unsupported return type.
	 */
	private CdsODataResponse operation(CdsODataRequest request) {
		EdmOperation edmOperation = edmUtils.getEdmOperation(request.getLastTypedResource());

		final EventContext context;
		if (edmOperation.isBound()) {
			CdsEntity entity = request.getLastEntity();
			validateETagForWriteWithSelect(request, entity);
			context = EventContext.create(edmOperation.getName(), entity.getQualifiedName());
			context.put("cqn", Select.from(toPathExpression(request.getUriInfo().getUriResourceParts(), new HashMap<>())));
		} else {
			context = EventContext.create(edmOperation.getName(), null);
		}

		request.getBodyMap().forEach(context::put);

		globals.getApplicationService().emit(context);

		Result result = null;
		Object returnValue = context.get("result");
		CdsDefinition operation = edmUtils.getCdsOperation(request);
		final CdsType returnType = edmUtils.getCdsOperationReturnType(operation);

		String contentType = null;
		String contentDispoFilename = null;
		String contentDispoType = null;

		if (returnValue != null) {
			try {
				if (returnType != null && returnType.isSimple()) {
					Map<String, Object> data = new HashMap<String, Object>();
					data.put(edmOperation.getName(), returnValue);
					result = ResultUtils.convert(ListUtils.getList(data));
					if (EdmUtils.hasStreamReturnType(edmOperation)) {
						CdsParameter returns = edmUtils.getCdsOperationReturn(operation);
						contentType = StreamUtils.getCoreMediaTypeValue(returns);
						contentDispoFilename = StreamUtils.getContentDispositionFilenameValue(returns);
						contentDispoType = StreamUtils.getContentDispositionTypeValue(returns);
					}
				} else if (returnValue instanceof Iterable) {
					@SuppressWarnings("unchecked")
					Iterable<Map<String,Object>> iterable = (Iterable<Map<String,Object>>) returnValue;
					result = ResultUtils.convert(iterable);
				} else if (returnValue instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>) returnValue;
					result = ResultUtils.convert(ListUtils.getList(map));
				} else {
					throw new ErrorStatusException(CdsErrorStatuses.UNSUPPORTED_ACTION_FUNCTION_RETURN_TYPE, returnValue.getClass().getName());
				}
			} catch (ClassCastException e) {
				throw new ErrorStatusException(CdsErrorStatuses.UNSUPPORTED_ACTION_FUNCTION_RETURN_TYPE, returnValue.getClass().getName(), e);
			}
		}

		// For entity return types the rows are re-read by key with $select/$expand applied, unless
		// the returned data already holds every requested element. select stays null if no re-read
		// happened, so remapping then treats no path as expanded.
		if (returnType instanceof CdsStructuredType && result != null) {
			Select<?> select = null;
			if (returnType instanceof CdsEntity) {
				CdsEntity returnTypeEntity = returnType.as(CdsEntity.class);
				boolean matchesSelectExpand = matchesSelectExpand(result.list(), returnTypeEntity, request.getUriInfo().getSelectOption(), request.getUriInfo().getExpandOption());
				// only reread if the return result doesn't already match select/expand query
				if (!matchesSelectExpand) {
					ApplicationService applicationService = globals.getApplicationService();
					select = Select.from(returnTypeEntity);
					select = SystemQueryLoader.create(requestMapper, globals.getEdmxFlavour(), cdsProperties).updateSelect(select, request.getUriInfo(), returnTypeEntity);
					CqnSelect additionalSelect = (CqnSelect) CqnUtils.addWhere(select, fetchKeyValuesFromResult(result, returnTypeEntity));
					result = applicationService.run(additionalSelect);
				}
			}

			result = remapResult(result, returnType.as(CdsStructuredType.class), select);
		}

		return new CdsODataResponse(200, result, null, contentType, contentDispoFilename, contentDispoType);
	}

	@SuppressWarnings("unchecked")
	private boolean matchesSelectExpand(List<? extends Map<String, Object>> result, CdsEntity entity, SelectOption selectOption, ExpandOption expandOption) {
		boolean matches = true;
		if (selectOption != null) {
			matches = selectOption.getSelectItems().stream().allMatch(selectItem -> {
				if (selectItem.isStar()) {
					Set<String> nonAssociationElementNames = ElementUtils.recursiveElements(entity, ee -> !ee.getType().isAssociation()).keySet();
					return result.stream()
							// all elements have to be returned
							.allMatch(map -> containsAll(map, nonAssociationElementNames));
				} else {
					if (selectItem.getResourcePath() != null) {
						List<UriResource> uriResources = selectItem.getResourcePath().getUriResourceParts();
						if (uriResources.size() > 1) {
							throw new ErrorStatusException(CdsErrorStatuses.SELECT_PARSING_FAILED);
						}
						String selectElement = requestMapper.remap(uriResources.get(0).getSegmentValue(), entity);
						return result.stream()
								// the select element has to be returned
								.allMatch(map -> DataUtils.containsKey(map, selectElement));
					}
					return true;
				}
			});
		}
		if (matches && expandOption != null) {
			matches = expandOption.getExpandItems().stream().allMatch(expandItem -> {
				if (expandItem.isStar()) {
					Set<String> associationElementNames = ElementUtils.recursiveElements(entity, ee -> ee.getType().isAssociation()).keySet();
					return result.stream()
							// all elements have to be returned
							.allMatch(map -> containsAll(map, associationElementNames));
				} else {
					if (expandItem.getResourcePath() != null) {
						List<UriResource> uriResources = expandItem.getResourcePath().getUriResourceParts();
						String expandElement = requestMapper.remap(uriResources.get(uriResources.size() - 1).getSegmentValue(), entity);
						boolean expandItemMatches = result.stream()
								// the expand element has to be returned
								.allMatch(map -> DataUtils.containsKey(map, expandElement));
						if (expandItemMatches) {
							CdsEntity expandEntity = (CdsEntity) entity.getTargetOf(expandElement);

							List<Map<String, Object>> expandResult = result.stream()
								.map(map -> DataUtils.<Object>getOrDefault(map, expandElement, null))
								.flatMap(v -> {
									if (v instanceof Map) {
										return Stream.of((Map<String, Object>) v);
									} else if (v instanceof Iterable) {
										return StreamSupport.stream(((Iterable<Map<String, Object>>) v).spliterator(), false);
									} else {
										return Stream.empty();
									}
								})
								.collect(Collectors.toList());

							return matchesSelectExpand(expandResult, expandEntity, expandItem.getSelectOption(), expandItem.getExpandOption());
						} else {
							return false;
						}
					}
					return true;
				}
			});
		}

		return matches;
	}

	/**
	 * Fast path: all paths are plain top-level keys. Otherwise each path is checked with
	 * DataUtils.containsKey, which also resolves dotted paths into nested maps.
	 */
	private static boolean containsAll(Map<String, Object> data, Set<String> paths) {
		return data.keySet().containsAll(paths) || paths.stream().allMatch(p -> DataUtils.containsKey(data, p));
	}

	/**
	 * Builds an OR of per-row key equalities. Rows {ID=1} and {ID=2} give FALSE or (TRUE and ID=1)
	 * or (TRUE and ID=2), which selects exactly those two instances. With no rows the predicate
	 * stays FALSE and matches nothing.
	 */
	private Predicate fetchKeyValuesFromResult(Result result, CdsEntity entity) {
		List<String> keyElements = entity.keyElements().map(k -> k.getName()).collect(Collectors.toList());

		Predicate predicate = CQL.FALSE;
		for (Row row : result.list()) {
			Predicate rowPredicate = CQL.TRUE;
			for (String k : keyElements) {
				rowPredicate = rowPredicate.and(CQL.get(k).eq(row.get(k)));
			}
			predicate = predicate.or(rowPredicate);
		}

		return predicate;
	}

	/**
	 * The root must be an entity set or a singleton; navigation segments then extend the path
	 * through remapped association names, and the loop stops at the first segment of any other
	 * kind, such as a property, $count or an operation. Keys of parameter entity types are written
	 * into the caller's parameters map instead of the path. If no entity segment remains, the
	 * request is rejected as an invalid parameterized view.
	 */
	private StructuredType<?> toPathExpression(List<UriResource> uriResources, Map<String, Object> parameters) {
		if (uriResources.isEmpty()) {
			throw new ErrorStatusException(CdsErrorStatuses.INVALID_URI_RESOURCE);
		}

		StructuredType<?> parent = null;

		String currentEntityName = null;
		UriResource rootResource = uriResources.get(0);
		if (rootResource instanceof UriResourceEntitySet) {
			UriResourceEntitySet rootEntitySetResource = (UriResourceEntitySet) rootResource;

			Map<String, Object> keys = getFilterKeys(rootEntitySetResource.getKeyPredicates(),
					rootEntitySetResource.getEntityType().getKeyPropertyRefs());

			if (edmUtils.isParametersEntityType(rootEntitySetResource.getEntityType())) {
				parameters.putAll(keys);
			} else {
				currentEntityName = edmUtils.getCdsEntityName(rootEntitySetResource.getEntityType());
				Map<String, Object> mappedKeys = requestMapper.remap(keys, globals.getModel().getEntity(currentEntityName));
				parent = CQL.entity(currentEntityName).matching(mappedKeys);
			}
		} else if (rootResource instanceof UriResourceSingleton) {
			UriResourceSingleton rootSingletonResource = (UriResourceSingleton) rootResource;
			currentEntityName = edmUtils.getCdsEntityName(rootSingletonResource.getEntityType());
			parent = CQL.entity(currentEntityName);
		} else {
			throw new ErrorStatusException(CdsErrorStatuses.UNEXPECTED_URI_RESOURCE, rootResource.getKind());
		}

		for (int i = 1; i < uriResources.size(); i++) {
			UriResource resource = uriResources.get(i);

			if (!(resource instanceof UriResourceNavigation)) {
				break;
			}

			UriResourceNavigation navigationResource = (UriResourceNavigation) resource;
			EdmEntityType navigationType = navigationResource.getProperty().getType();

			Map<String, Object> keys = getFilterKeys(navigationResource.getKeyPredicates(), navigationType.getKeyPropertyRefs());
			if (edmUtils.isParametersEntityType(navigationType)) {
				parameters.putAll(keys);
			} else {
				// The parent entity is looked up before currentEntityName is overwritten, because
				// the association name must be remapped against the source entity.
				CdsEntity parentEntity = currentEntityName != null ? globals.getModel().getEntity(currentEntityName) : null;
				currentEntityName = edmUtils.getCdsEntityName(navigationType);
				if (parent == null) {
					// Reached only when the root was a parameter entity set, so this navigation
					// becomes the root of the path; its keys are used as given, without remapping.
					parent = CQL.entity(currentEntityName).matching(keys);
				} else {
					String associationName = requestMapper.remap(navigationResource.getSegmentValue(), parentEntity);
					Map<String, Object> mappedKeys = requestMapper.remap(keys, globals.getModel().getEntity(currentEntityName));
					parent = parent.to(associationName).matching(mappedKeys);
				}
			}
		}
		if (parent == null) {
			throw new ErrorStatusException(CdsErrorStatuses.INVALID_PARAMETERIZED_VIEW);
		}
		return parent;
	}

	/**
	 * Converts each key's text into a typed value, using the EDM type of the matching key
	 * property. A key given through a parameter alias is read only when its resolved expression is
	 * a literal; otherwise the text stays null.
	 */
	private Map<String, Object> getFilterKeys(List<UriParameter> keyPreds, List<EdmKeyPropertyRef> keyRefs) {
		Map<String, EdmType> elementTypes = keyRefs.stream()
				.collect(Collectors.toMap(k -> k.getName(), k -> k.getProperty().getType()));

		Map<String, Object> keys = new HashMap<>();
		for (UriParameter key : keyPreds) {
			String name = key.getName();
			String text = null;
			if (key.getAlias() != null) {
				if (key.getExpression() instanceof Literal) {
					Literal literal = (Literal) key.getExpression();
					text = literal.getText();
				}
			} else {
				text = key.getText();
			}

			keys.put(name, TypeConverterUtils.convertToType(elementTypes.get(name), text));
		}

		return keys;
	}

	/**
	 * A bound operation has no write statement that could carry the ETag predicate, so the target
	 * is read with the predicate instead. Zero rows without If-None-Match: * fails, and so does at
	 * least one row with If-None-Match: *.
	 */
	private void validateETagForWriteWithSelect(CdsODataRequest request, CdsEntity cdsEntity) {
		boolean hasETag = ETagHelper.hasETag(cdsEntity);

		if (hasETag) {
			if (!ETagHelper.isETagHeaderInRequest(request)) {
				throw new ErrorStatusException(CdsErrorStatuses.ETAG_REQUIRED);
			}

			Map<String, Object> parameters = new HashMap<>();
			CqnSelect select = Select.from(toPathExpression(request.getUriInfo().getUriResourceParts(), parameters));
			CqnSelect etagSelect = CqnUtils.addWhere(select, ETagHelper.getETagPredicate(request, cdsEntity));

			// The check runs in a separate request context with its own cleared messages.
			Result queryResult = globals.getRuntime().requestContext().clearMessages().run(c -> globals.getApplicationService().run(etagSelect, parameters));

			long rowCount = queryResult.rowCount();
			boolean ifNoneMatchStar = ETagHelper.hasStar(request, "If-None-Match");
			if ((rowCount == 0 && !ifNoneMatchStar) || (rowCount > 0 && ifNoneMatchStar)) {
				throw new ErrorStatusException(CdsErrorStatuses.ETAG_FAILED);
			}
		}
	}

	/**
	 * The callback tells the mapper whether a result path was expanded by the select; with a null
	 * select, no path counts as expanded.
	 */
	private Result remapResult(Result result, CdsStructuredType entryType, CqnSelect select) {
		return responseMapper.remap(result, entryType, path -> {
			return select != null ? isExpanded(path, select.items()) : false;
		});
	}

	/**
	 * Matches a dotted path against nested expands. "author.books" against author{books} strips
	 * "author" and then finds "books" in the inner items. Only the first expand whose name is a
	 * prefix of the path is followed.
	 */
	private boolean isExpanded(String path, List<CqnSelectListItem> items) {
		for (CqnSelectListItem item : items) {
			if (item.isExpand()) {
				CqnExpand expand = item.asExpand();
				String displayName = expand.displayName();

				if (path.equals(displayName)) {
					return true;
				} else if (path.startsWith(displayName + ".")) {
					String remainingPath = path.substring(displayName.length() + 1);
					return isExpanded(remainingPath, expand.items());
				}
			}
		}

		return false;
	}

	/**
	 * Turns a dotted element path into a select item, or returns null for an empty path. "a"
	 * becomes a plain column, "a.b" becomes to(a).expand(b), and "a.b.c" becomes to(b).expand(c)
	 * wrapped as to(a).expand(...), building outward from the innermost pair.
	 */
	protected static CqnSelectListItem getSelectListItem(String elementPath) {
		if (StringUtils.isEmpty(elementPath)) {
			return null;
		}
		String[] segments = elementPath.split("\\.");
		int length = segments.length;
		if (length == 1) {
			return CQL.get(segments[0]);
		} else if (length == 2) {
			return CQL.to(segments[0]).expand(segments[1]);
		} else {
			Expand<?> expand = CQL.to(segments[length - 2]).expand(segments[length - 1]);
			for (int i = length - 3; i >= 0; i--) {
				expand = CQL.to(segments[i]).expand(expand);
			}
			return expand;
		}
	}
}
