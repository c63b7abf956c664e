/*
 * Bridges OData requests to CDS event handlers and turns the handler results back into Olingo
 * entities, collections or properties wrapped in a CdsODataResponse. Each process method runs
 * inside a CDS request context built from the request. It gets a handler for the request's event
 * and entity from a concurrent cache, lets the handler process the request, and post-processes
 * only successful responses: adding $count values for queries, converting to a single entity for
 * reads and writes, and adding an ETag value for writes. Failures become error responses, and the
 * request context's messages are attached to each response. Operations are run differently: an
 * EventContext is built, emitted on the CDS service, and its "result" value is mapped by the
 * operation's return type.
 */
package com.sap.cds.adapter.odata.v4.processors.impl;

import com.sap.cds.Result;
import com.sap.cds.adapter.odata.v4.CdsODataEvent;
import com.sap.cds.adapter.odata.v4.CdsODataHandler;
import com.sap.cds.adapter.odata.v4.CdsODataHandlers;
import com.sap.cds.adapter.odata.v4.exception.CdsProviderException;
import com.sap.cds.adapter.odata.v4.handlers.ODataProcessorHandler;
import com.sap.cds.adapter.odata.v4.processors.api.CdsODataRequest;
import com.sap.cds.adapter.odata.v4.utils.ETagHelper;
import com.sap.cds.adapter.odata.v4.utils.Methods;
import com.sap.cds.adapter.odata.v4.utils.TypeConverterUtils;
import com.sap.cds.ql.Select;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.Service;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.cds.CdsService;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.Request;
import com.sap.cds.services.utils.ETagUtils;
import com.sap.cds.services.utils.ListUtils;
import com.sap.cds.services.utils.ResultUtils;
import com.sap.cds.services.utils.model.CdsModelUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Parameter;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.edm.EdmAction;
import org.apache.olingo.commons.api.edm.EdmBindingTarget;
import org.apache.olingo.commons.api.edm.EdmComplexType;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmFunction;
import org.apache.olingo.commons.api.edm.EdmOperation;
import org.apache.olingo.commons.api.edm.EdmParameter;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.deserializer.DeserializerException;
import org.apache.olingo.server.api.deserializer.ODataDeserializer;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriParameter;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceFunction;
import org.apache.olingo.server.api.uri.queryoption.ExpandOption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProvider {
    /**
     * Caches one handler per event and entity pair. A ConcurrentHashMap is used so that
     * findOrCreateCdsHandler can read it and call putIfAbsent from concurrent requests without
     * extra locking.
     */
    private final Map<CdsRouteOData, CdsODataHandler> routeHandlers = new ConcurrentHashMap<>();
    private static final Logger logger = LoggerFactory.getLogger(DataProvider.class);
    /**
     * Column name that getCountValue reads from each row of a count result.
     */
    private static final String COUNT = "count";
    /**
     * Fixed per instance. It chooses the resource-bundle labels for error texts and is passed to
     * handlers, the entity-set lookup and ResultSetProcessor.
     */
    private final Locale locale;

    public DataProvider(final Locale locale) {
        this.locale = locale;
    }

    /**
     * Wraps dispatching in a Supplier and hands it to
     * ODataProcessorHandler.runInReqContextIfNecessary, so changeset entries reuse the
     * request-context handling there.
     */
    public CdsODataResponse processChangesetRequest(final CdsODataRequest request, final CdsRuntime runtime,
            final EdmBindingTarget edmTarget, final EdmEntityType edmEntityType, final ServiceMetadata serviceMetadata,
            final Methods methods) throws ODataApplicationException {

        Supplier<CdsODataResponse> cdsODataResponse = () -> {
            try {
                return processRequestsBasedOnMethods(request, runtime, edmTarget, edmEntityType, serviceMetadata,
                        methods);
            } catch (ODataApplicationException e) {
                // A Supplier cannot throw the checked ODataApplicationException, so it is wrapped
                // in the unchecked ServiceException to leave the lambda.
                throw new ServiceException(e);
            }
        };

        return ODataProcessorHandler.runInReqContextIfNecessary(cdsODataResponse, runtime);
    }

    private CdsODataResponse processRequestsBasedOnMethods(final CdsODataRequest request, final CdsRuntime runtime,
            final EdmBindingTarget edmTarget, final EdmEntityType edmEntityType, final ServiceMetadata serviceMetadata,
            final Methods methods) throws ODataApplicationException {

        // CREATE and UPDATE both go through processCreateRequest, so updates also get entity
        // conversion and the ETag value. DELETE uses the plain processRequest with no conversion.
        // Any other method gets a 501.
        switch (methods) {
        case CREATE:
            return processCreateRequest(request, runtime, edmTarget, edmEntityType, serviceMetadata);

        case DELETE:
            return processRequest(request, runtime);

        case UPDATE:
            return processCreateRequest(request, runtime, edmTarget, edmEntityType, serviceMetadata);

        case QUERY:
            return processQueryRequest(request, runtime, edmEntityType, serviceMetadata);

        case READ:
            return processReadRequest(request, runtime, edmEntityType, edmTarget, serviceMetadata);

        default:
            throw new ODataApplicationException("Not implemented", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                    locale);
        }
    }

    /**
     * Runs the collection query through the handler. A 200 body is converted into an
     * EntityCollection for the entity set addressed by the URI, and inline and top-level $count
     * values are then filled in.
     */
    public CdsODataResponse processQueryRequest(final CdsODataRequest request, final CdsRuntime runtime,
            final EdmEntityType edmEntityType, final ServiceMetadata serviceMetadata) throws ODataApplicationException {

        return runtime.runInRequestContext(Request.build().withParameters(request), requestContext -> {
            CdsODataResponse cdsResponse = null;
            try {
                final CdsODataHandler cdsHandler = findOrCreateCdsHandler(request.getEvent(), request.getEntity());
                if (cdsHandler == null) {
                    ResourceBundle labels = ODataProcessorHandler.getResourceLabel(locale);
                    throw new ServiceException(ErrorStatuses.NOT_FOUND, labels.getString("CDS_SERVICE_NOT_FOUND"));
                }

                cdsResponse = cdsHandler.process(request, requestContext, locale);
                // Only a 200 response is converted. Any other status is returned unchanged, with
                // only the messages added.
                if (cdsResponse.getResponseCode() == HttpStatusCode.OK.getStatusCode()) {
                    final UriInfo uriInfo = request.getUriInfo();
                    EdmBindingTarget edmTarget = null;
                    try {
                        // A URI whose entity set cannot be resolved becomes a 400 through the
                        // ServiceException catch below.
                        edmTarget = ODataProcessorHandler.getEdmEntitySet(serviceMetadata, uriInfo.asUriInfoResource(),
                                locale);
                    } catch (ODataApplicationException e) {
                        throw new ServiceException(ErrorStatuses.BAD_REQUEST, e.getMessage(), e);
                    }

                    EntityCollection entityCollection = new EntityCollection();
                    try {
                        entityCollection = ResultSetProcessor.toEntityCollection(edmTarget.getName(), edmEntityType,
                                cdsResponse.getResponseBody(), locale, serviceMetadata);
                    } catch (CdsProviderException e) {
                        throw new ServiceException(e);
                    }

                    // Each returned entity gets counts on its expanded navigation sets where the
                    // $expand items ask for $count.
                    entityCollection.forEach(entity -> checkCountOptionsOnExpand(entity, uriInfo.getExpandOption()));

                    if (uriInfo.getCountOption() != null &&
                            uriInfo.getCountOption().getValue()) {
                        int count = 0;
                        // Without $top or $skip the fetched rows are the whole result, so their
                        // number is the count. With paging, a second request is needed. For
                        // example, $top=10 over 57 matching rows returns 10 entities, but the
                        // count request reports 57.
                        if (uriInfo.getTopOption() == null && uriInfo.getSkipOption() == null) {
                            count = entityCollection.getEntities().size();
                        } else {
                            // Flags this same request object as a count request before it is
                            // reused with processRequest. The rows that request returns are summed
                            // by getCountValue.
                            request.isCount(true);
                            try {
                                // processRequest opens its own request context through
                                // runInRequestContext and returns an error response instead of
                                // throwing. Because of that, a non-200 status is checked
                                // explicitly and rethrown.
                                final CdsODataResponse countRes = processRequest(request, runtime);
                                if (countRes.getResponseCode() != HttpStatusCode.OK.getStatusCode()) {
                                    throw new ServiceException(countRes.getErrorResponse());
                                }
                                count = getCountValue(countRes.getResponseBody());
                            } catch (ODataApplicationException e) {
                                throw new ServiceException(e);
                            }
                        }
                        entityCollection.setCount(count);
                    }
                    cdsResponse.setEntityCollection(entityCollection);
                }
            } catch (ServiceException e) {
                // A ServiceException keeps its own status. Any other Throwable becomes a 500
                // through getException.
                cdsResponse = getServiceException(e);
            } catch (Throwable e) {
                cdsResponse = getException(e);
            }

            // Messages collected in the request context are attached to both successful and error
            // responses.
            cdsResponse.setMessages(requestContext.getMessages());
            return cdsResponse;
        });
    }

    /**
     * Turns an unexpected Throwable into a 500 response that carries its message, after logging it
     * with the stack trace.
     */
    private CdsODataResponse getException(Throwable e) {
        logger.error(e.getMessage(), e);
        return new CdsODataResponse(HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(),
                e.getMessage());
    }

    private CdsODataResponse getServiceException(ServiceException e) {
        // Only 5xx statuses are logged as errors. Client-side statuses such as 400 or 404 are
        // logged at debug level.
        if (e.getErrorStatus().getCode() >= 500 && e.getErrorStatus().getCode() < 600) {
            logger.error(e.getMessage(), e);
        } else {
            logger.debug(e.getMessage(), e);
        }
        // The response keeps the exception's status, message target and localized message.
        return new CdsODataResponse(e.getErrorStatus(), e.getMessageTarget(),
                e.getLocalizedMessage());
    }

    /**
     * Sums the "count" column over all rows, parsing each value through toString so that numeric
     * and string values are both accepted. For example, rows {count: 40} and {count: 17} give 57,
     * and an empty result gives 0. A row without a "count" entry makes toString throw a
     * NullPointerException.
     */
    public int getCountValue(Result data) {
        int count = 0;
        for (Map<String, Object> result : data.list()) {
            count = count + Integer.parseInt(result.get(COUNT).toString());
        }
        return count;
    }

    // Method to Check $count option is requested for any expand items
    private void checkCountOptionsOnExpand(final Entity entity, final ExpandOption expandOption) {
        if (expandOption != null) {
            // Handles only expand items that carry $count=true. Nested expand options are reached
            // only through such an item, so the nested $count in
            // $expand=items($expand=parts($count=true)) is not applied.
            expandOption.getExpandItems().forEach(expandItem -> {
                if (expandItem.getCountOption() != null &&
                        expandItem.getCountOption().getValue()) {
                    // The navigation link name is the first segment of the expand item's path. An
                    // empty name is used when the path has no parts.
                    String expandedItemName = !expandItem.getResourcePath().getUriResourceParts().isEmpty()
                            ? expandItem.getResourcePath().getUriResourceParts().get(0).getSegmentValue()
                            : "";

                    EntityCollection inlineEntityCollection = entity
                            .getNavigationLink(expandedItemName) != null
                                    ? entity.getNavigationLink(expandedItemName).getInlineEntitySet()
                                    : null;
                    // Expansions missing from the entity, or expansions without an inline entity
                    // set, are skipped.
                    if (inlineEntityCollection != null) {
                        // Set count of the inline collection
                        inlineEntityCollection.setCount(inlineEntityCollection.getEntities().size());
                        // Recurses into each inline entity with the nested expand option. For
                        // example, $expand=items($count=true;$expand=parts($count=true)) sets a
                        // count on items and on each item's parts.
                        if (expandItem.getExpandOption() != null) {
                            inlineEntityCollection.getEntities().forEach(inlineEntity -> checkCountOptionsOnExpand(
                                    inlineEntity, expandItem.getExpandOption()));
                        }
                    }
                }
            });
        }
    }

    /**
     * Generic path used for DELETE and for the $count request. The handler's response is returned
     * as-is, with no conversion of its body, plus the request context's messages.
     */
    public CdsODataResponse processRequest(CdsODataRequest request, CdsRuntime runtime)
            throws ODataApplicationException {

        return runtime.runInRequestContext(Request.build().withParameters(request), requestContext -> {
            CdsODataResponse cdsResponse = null;
            try {
                final CdsODataHandler cdsHandler = findOrCreateCdsHandler(request.getEvent(), request.getEntity());
                if (cdsHandler == null) {
                    ResourceBundle labels = ODataProcessorHandler.getResourceLabel(locale);
                    throw new ServiceException(ErrorStatuses.NOT_FOUND, labels.getString("CDS_SERVICE_NOT_FOUND"));
                }

                cdsResponse = cdsHandler.process(request, requestContext, locale);
            } catch (ServiceException e) {
                cdsResponse = getServiceException(e);
            } catch (Throwable e) {
                cdsResponse = getException(e);
            }

            cdsResponse.setMessages(requestContext.getMessages());
            return cdsResponse;
        });
    }

    /**
     * Reads a single entity. A 200 body is converted with ResultSetProcessor.toEntity, and
     * expanded $count values are then applied to that entity.
     */
    public CdsODataResponse processReadRequest(final CdsODataRequest request, final CdsRuntime runtime,
            final EdmEntityType edmEntityType, final EdmBindingTarget edmTarget, final ServiceMetadata serviceMetadata)
            throws ODataApplicationException {

        return runtime.runInRequestContext(Request.build().withParameters(request), requestContext -> {
            CdsODataResponse cdsResponse = null;
            try {
                final CdsODataHandler cdsHandler = findOrCreateCdsHandler(request.getEvent(), request.getEntity());
                if (cdsHandler == null) {
                    final ResourceBundle labels = ODataProcessorHandler.getResourceLabel(locale);
                    throw new ServiceException(ErrorStatuses.NOT_FOUND, labels.getString("CDS_SERVICE_NOT_FOUND"));
                }

                cdsResponse = cdsHandler.process(request, requestContext, locale);
                if (cdsResponse.getResponseCode() == HttpStatusCode.OK.getStatusCode()) {
                    final UriInfo uriInfo = request.getUriInfo();
                    try {
                        final EntityResult entityResult = ResultSetProcessor.toEntity(edmTarget.getName(), edmEntityType,
                                cdsResponse.getResponseBody(), locale, serviceMetadata);

                        // A null conversion result, or a result without an entity, becomes a 404
                        // with the NOTHING_FOUND label, even though the handler answered 200.
                        Entity entity = entityResult != null ? entityResult.getEntity() : null;
                        if (entity == null) {
                            final ResourceBundle labels = ODataProcessorHandler.getResourceLabel(locale);
                            throw new ServiceException(ErrorStatuses.NOT_FOUND, labels.getString("NOTHING_FOUND"));
                        }
                        checkCountOptionsOnExpand(entity, uriInfo.getExpandOption());
                        cdsResponse.setEntityResult(entityResult);
                    } catch (CdsProviderException e) {
                        throw new ServiceException(e);
                    }
                }
            } catch (ServiceException e) {
                cdsResponse = getServiceException(e);
            } catch (Throwable e) {
                cdsResponse = getException(e);
            }
            cdsResponse.setMessages(requestContext.getMessages());
            return cdsResponse;
        });
    }

    /**
     * Used for both CREATE and UPDATE. A 200 or 201 body is converted into a single entity, and an
     * ETag value may be derived from it.
     */
    public CdsODataResponse processCreateRequest(final CdsODataRequest request, final CdsRuntime runtime,
            final EdmBindingTarget edmTarget, final EdmEntityType edmEntityType, final ServiceMetadata serviceMetadata)
            throws ODataApplicationException {

        return runtime.runInRequestContext(Request.build().withParameters(request), requestContext -> {
            CdsODataResponse cdsResponse = null;
            try {
                final CdsODataHandler cdsHandler = findOrCreateCdsHandler(request.getEvent(), request.getEntity());
                // The labels are loaded before the handler check, although only the not-found
                // branch uses them.
                final ResourceBundle labels = ODataProcessorHandler.getResourceLabel(locale);
                if (cdsHandler == null) {
                    throw new ServiceException(ErrorStatuses.NOT_FOUND, labels.getString("CDS_SERVICE_NOT_FOUND"));
                }

                cdsResponse = cdsHandler.process(request, requestContext, locale);

                // Creation answers 201 and update answers 200, so both statuses lead to entity
                // conversion.
                if (cdsResponse.getResponseCode() == HttpStatusCode.CREATED.getStatusCode() ||
                        cdsResponse.getResponseCode() == HttpStatusCode.OK.getStatusCode()) {
                    try {
                        EntityResult entityResult = ResultSetProcessor.toEntity(edmTarget.getName(), edmEntityType,
                                cdsResponse.getResponseBody(), locale, serviceMetadata);
                        cdsResponse.setEntityResult(entityResult);

                        // Extract ETag Value from Response Entity and add it to cdsResponse
                        final EdmProperty etagEnabledEdmProperty = ETagHelper.getETagEnabledProperty(edmEntityType,
                                runtime.getCdsModel());
                        // The ETag value is computed only when ETagHelper finds an ETag-enabled
                        // property for the entity type in the CDS model and reports an ETag header
                        // on the request.
                        if (etagEnabledEdmProperty != null &&
                                ETagHelper.isETagHeaderInRequest(request)) {
                            // The property is read from the converted entity, not from the raw
                            // result. Its value is rendered in OData string form before ETagUtils
                            // extracts and formats the header value.
                            Property etagProperty = entityResult.getEntity()
                                    .getProperty(etagEnabledEdmProperty.getName());
                            String etagValue = ETagUtils.extractETagValue(convertPropertyValueToString(
                                    etagEnabledEdmProperty, etagProperty));
                            String newEtagValue = ETagUtils.createETagHeaderValue(etagValue);
                            // The response ETag value is set only when ETagUtils returns a
                            // non-null header value.
                            if (newEtagValue != null) {
                                cdsResponse.setETagValue(newEtagValue);
                            }
                        }

                    } catch (CdsProviderException e) {
                        throw new ServiceException(e);
                    }
                }
            } catch (ServiceException e) {
                cdsResponse = getServiceException(e);
            } catch (Throwable e) {
                cdsResponse = getException(e);
            }
            cdsResponse.setMessages(requestContext.getMessages());
            return cdsResponse;
        });
    }

    /**
     * Returns null for a missing property, a non-primitive property or a null value. Only a
     * primitive, non-null value is rendered.
     */
    private String convertPropertyValueToString(final EdmProperty edmProperty, final Property property)
            throws EdmPrimitiveTypeException {
        String etagPropertyValueString = null;

        if ((property != null) && property.isPrimitive()) {
            final Object value = property.getValue();
            if (value != null) {
                etagPropertyValueString = convertPrimitivePropertyValueToString(edmProperty, value);
            }
        }
        return etagPropertyValueString;
    }

    /**
     * Renders the value using the property's facets (nullable, maxLength, precision, scale,
     * unicode). An EdmPrimitiveTypeException is logged and rethrown; inside processCreateRequest's
     * lambda it is caught as a Throwable and becomes a 500.
     */
    private String convertPrimitivePropertyValueToString(final EdmProperty edmProperty, final Object value)
            throws EdmPrimitiveTypeException {
        final EdmPrimitiveType type = (EdmPrimitiveType) edmProperty.getType();
        try {
            return type.valueToString(value, edmProperty.isNullable(),
                    edmProperty.getMaxLength(), edmProperty.getPrecision(),
                    edmProperty.getScale(),
                    edmProperty.isUnicode());
        } catch (final EdmPrimitiveTypeException e) {
            logger.error(e.getMessage());
            throw e;
        }
    }

    /**
     * Fast path is a plain get. On a miss, putIfAbsent decides which handler wins: when two
     * threads race, both may create a handler, but both use whichever one was stored first, and
     * the other is discarded.
     */
    protected CdsODataHandler findOrCreateCdsHandler(final CdsODataEvent event, final String entity) {
        // The route constructor rejects a null event or a blank entity. Callers catch that as a
        // Throwable, so it surfaces as a 500.
        final CdsRouteOData route = new CdsRouteOData(event, entity);
        CdsODataHandler handler = routeHandlers.get(route);
        if (handler == null) {
            final CdsODataHandler newHandler = CdsODataHandlers.getHandler(event);
            if ((handler = routeHandlers.putIfAbsent(route, newHandler)) == null) {
                handler = newHandler;
            }
        }
        return handler;
    }

    /**
     * Runs a bound or unbound action or function. The result of a Select over the binding path,
     * the parameters and an optional "cqn" are placed in an EventContext, which is emitted on the
     * CDS service. The "result" value the handlers leave behind is converted according to the
     * operation's return type.
     */
    public CdsODataResponse processOperationRequest(final CdsODataRequest request, final CdsRuntime runtime,
            final EdmOperation operation, final ODataDeserializer deserializer, final String entityName,
            final ServiceMetadata serviceMetadata) throws ODataApplicationException {

        return runtime.runInRequestContext(Request.build().withParameters(request), requestContext -> {
            CdsODataResponse cdsResponse = null;
            try {
                Select<?> select = null;

                // For bound operations, the select starts from the service-qualified entity name,
                // for example "CatalogService" plus "Books" gives "CatalogService.Books". It then
                // follows the navigation segments of the URI.
                if (operation.isBound() && request.getEntity() != null) {
                    final String qualifiedEntityName = request.getCdsService().getName() + "."
                            + request.getEntity();
                    select = Select
                            .from(ODataProcessorHandler.handleNavigationPaths(qualifiedEntityName,
                                    request.getUriInfo().getUriResourceParts(), locale, false));

                    final Map<String, Object> queryParameters = request.getQueryParameterMap();
                    // restrict a single bound entity to the given key values
                    if ((!operation.isBindingParameterTypeCollection() &&
                            (queryParameters != null && !queryParameters.isEmpty()))) {
                        select = select.matching(ODataProcessorHandler.valueMap(request));
                    }
                }

                EventContext eventContext;
                // Bound operations target the entity that the select resolves to in the request's
                // model. Unbound operations get a null entity.
                if (operation.isBound()) {
                    eventContext = EventContext.create(operation.getName(),
                            CdsModelUtils.getTargetEntity(select, requestContext.getModel()).getQualifiedName());
                } else {
                    eventContext = EventContext.create(operation.getName(), null);
                }

                if (operation instanceof EdmAction) {
                    try {
                        // Action parameters come from the request body. Each one is stored in the
                        // event context under its parameter name, and a body that fails to
                        // deserialize becomes a 400.
                        final Map<String, Parameter> paramMap = deserializer
                                .actionParameters(request.getBody(), (EdmAction) operation)
                                .getActionParameters();
                        paramMap.values()
                                .forEach(p -> eventContext.put(p.getName(), PayloadProcessor.getValue(p)));
                    } catch (DeserializerException e) {
                        throw new ServiceException(ErrorStatuses.BAD_REQUEST, e.getMessage(), e);
                    }

                } else if (operation instanceof EdmFunction) {
                    // Function parameters come from the last URI segment, which is cast to a
                    // function resource. An empty path yields no parameters.
                    final List<UriResource> uriResources = request.getUriInfo().getUriResourceParts();
                    final UriResource lastResourceSegment = !uriResources.isEmpty()
                            ? uriResources.get(uriResources.size() - 1)
                            : null;

                    final List<UriParameter> parameters = lastResourceSegment != null
                            ? ((UriResourceFunction) lastResourceSegment).getParameters()
                            : new ArrayList<>();
                    for (final UriParameter parameter : parameters) {
                        EdmParameter edmParameter = ((EdmFunction) operation).getParameter(parameter.getName());
                        // Each URI literal is converted by TypeConverterUtils according to the
                        // declared EDM parameter type, then stored under the parameter name.
                        eventContext.put(parameter.getName(),
                                TypeConverterUtils.convertToType(edmParameter.getType(), parameter.getText()));
                    }
                }
                // The "cqn" entry is added only for bound calls that built a select.
                if (select != null) {
                    eventContext.put("cqn", select);
                }

                final String serviceName = request.getCdsService().getName();
                final ServiceCatalog catalog = requestContext.getServiceCatalog();
                // The service is looked up by the request's CDS service name in the request
                // context's catalog. After emitting, the operation's value is read from the event
                // context's "result" key.
                final Service cdsService = catalog.getService(CdsService.class, serviceName);
                cdsService.emit(eventContext);
                final Object operationReturnValue = eventContext.get("result");

                Result result = null;
                // A null "result" leaves the Result null, so the response is a 200 with no body
                // data.
                if (operationReturnValue != null) {
                    // convert the return value into a result payload
                    try {
                        // A primitive return value is wrapped in a single row under
                        // ResultSetProcessor.PRIMITIVE. An Iterable becomes the rows, and a Map
                        // becomes a single row. Any other type, or a ClassCastException while
                        // converting, is reported as an unsupported return type.
                        if (operation.getReturnType().getType() instanceof EdmPrimitiveType) {
                            final Map<String, Object> data = new HashMap<>();
                            data.put(ResultSetProcessor.PRIMITIVE, operationReturnValue);
                            result = ResultUtils.convert(ListUtils.getList(data));

                        } else if (operationReturnValue instanceof Iterable) {
                            result = ResultUtils.convert((Iterable) operationReturnValue);

                        } else if (operationReturnValue instanceof Map) {
                            result = ResultUtils.convert(ListUtils.getList((Map<String, Object>) operationReturnValue));

                        } else {
                            throw new ServiceException("Operation return values with type '"
                                    + operationReturnValue.getClass().getName()
                                    + "' are not yet supported");
                        }
                    } catch (ClassCastException e) {
                        throw new ServiceException(
                                "Operation return values with type '" + operationReturnValue.getClass().getName()
                                        + "' are not yet supported",
                                e);
                    }
                }

                // Starts as a plain 200 response holding the Result. This response is replaced or
                // filled in by typed conversion when the operation declares a return type.
                CdsODataResponse cdsODataResponse = new CdsODataResponse(HttpStatusCode.OK.getStatusCode(), result);
                if (operation.getReturnType() != null) {
                    EdmType edmType = operation.getReturnType().getType();
                    cdsODataResponse = getCdsODataResponseBasedOnEdmType(operation, entityName, edmType, result,
                            cdsODataResponse, serviceMetadata);
                }
                cdsResponse = cdsODataResponse;
            } catch (ServiceException e) {
                cdsResponse = getServiceException(e);
            } catch (Throwable e) {
                cdsResponse = getException(e);
            }

            cdsResponse.setMessages(requestContext.getMessages());
            return cdsResponse;
        });
    }

    /**
     * Fills the given response according to the return type kind. An entity uses entityName as the
     * set name, a primitive uses the operation name as the property name, and a complex type uses
     * its type name. Supported kinds mutate the passed response, while errors replace it.
     */
    private CdsODataResponse getCdsODataResponseBasedOnEdmType(EdmOperation operation, final String entityName,
            final EdmType edmType, Result result, CdsODataResponse cdsODataResponse, ServiceMetadata serviceMetadata) {
        try {
            switch (edmType.getKind()) {
            case ENTITY:
                // Collection returns become an EntityCollection. Single returns become an
                // EntityResult.
                if (operation.getReturnType().isCollection()) {
                    EntityCollection entityCollection = ResultSetProcessor.toEntityCollection(entityName,
                            (EdmEntityType) edmType, result, locale, serviceMetadata);
                    cdsODataResponse.setEntityCollection(entityCollection);
                } else {
                    final EntityResult entityResult = ResultSetProcessor.toEntity(entityName,
                            (EdmEntityType) edmType,
                            result, locale, serviceMetadata);
                    cdsODataResponse.setEntityResult(entityResult);
                }
                break;

            case PRIMITIVE:
                if (operation.getReturnType().isCollection()) {
                    final Property property = ResultSetProcessor.toPrimitivePropertyCollection(
                            (EdmPrimitiveType) edmType,
                            operation.getName(), result, locale);
                    cdsODataResponse.setProperty(property);
                } else {
                    final Property property = ResultSetProcessor.toPrimitiveProperty((EdmPrimitiveType) edmType,
                            operation.getName(),
                            result, true);
                    cdsODataResponse.setProperty(property);
                }
                break;

            case COMPLEX:
                if (operation.getReturnType().isCollection()) {
                    final EdmComplexType type = (EdmComplexType) edmType;
                    final Property complexProperty = ResultSetProcessor
                            .toComplexCollectionProperty(type, type.getName(), result, locale, serviceMetadata);
                    cdsODataResponse.setProperty(complexProperty);
                } else {
                    final EdmComplexType type = (EdmComplexType) edmType;
                    final PropertyResult complexProperty = ResultSetProcessor.toComplexProperty(type, type.getName(),
                            result, locale, serviceMetadata);
                    cdsODataResponse.setPropertyResult(complexProperty);
                }
                break;
            // Return kinds other than entity, primitive and complex produce a 501 with the
            // EDM_TYPE_NOT_SUPPORTED label.
            default:
                final ResourceBundle labels = ODataProcessorHandler.getResourceLabel(locale);
                logger.error("Edm Type not supported");
                cdsODataResponse = new CdsODataResponse(HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                        labels.getString("EDM_TYPE_NOT_SUPPORTED"));
                break;
            }
        } catch (CdsProviderException e) {
            logger.error(e.getMessage(), e);
            cdsODataResponse = new CdsODataResponse(HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(),
                    e.getMessage());
        }

        return cdsODataResponse;
    }

    /**
     * Immutable cache key for routeHandlers, combining event and entity. Its equals and hashCode
     * must stay consistent for map lookups and putIfAbsent to find existing handlers.
     */
    private static class CdsRouteOData {

        private final CdsODataEvent event;
        private final String entity;

        public CdsRouteOData(final CdsODataEvent event, final String entity) {
            Objects.requireNonNull(event, "No event specified");
            // Both an empty entity name and a whitespace-only entity name are rejected.
            if (entity == null || entity.trim().length() == 0) {
                throw new IllegalArgumentException("No entity specified");
            }
            this.event = event;
            this.entity = entity;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Combines both fields with the usual 31 multiplier, so that routes equal under equals
            // produce the same hash.
            result = prime * result + entity.hashCode();
            result = prime * result + event.hashCode();
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            final CdsRouteOData other = (CdsRouteOData) obj;
            // Entity names are compared case-sensitively, so "Books" and "books" are separate
            // routes. Events are compared by identity.
            return entity.equals(other.entity) && event == other.event;
        }
    }

}
