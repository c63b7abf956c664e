/*
 * Adapts Apache Olingo's OData V4 processor callbacks to the CDS runtime. Most read, create,
 * update, delete and action callbacks go to one ODataProcessor built from the shared
 * CdsRequestGlobals; reads and deletes pass a null request format, while complex update and
 * delete, and $apply on counts, are refused with NOT_IMPLEMENTED. A $batch request is parsed here
 * into parts, capped by the configured maximum request count, given propagated parent headers,
 * traced with OpenTelemetry spans and access-logged. The facade hands change sets back to
 * processChangeSet, which runs their requests inside one change set context. processError turns
 * failures, both from Olingo and from a failed change set, into CDS error payloads.
 */
package com.sap.cds.adapter.odata.v4.processors;

import com.google.common.collect.Sets;
import com.sap.cds.adapter.odata.v4.CdsRequestGlobals;
import com.sap.cds.adapter.odata.v4.processors.response.CdsODataResponse;
import com.sap.cds.adapter.odata.v4.utils.ODataUtils;
import com.sap.cds.services.ErrorStatus;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.OpenTelemetryUtils;
import com.sap.cds.services.utils.StringUtils;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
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
import org.apache.olingo.server.api.prefer.Preferences;
import org.apache.olingo.server.api.prefer.PreferencesApplied;
import org.apache.olingo.server.api.processor.ActionComplexCollectionProcessor;
import org.apache.olingo.server.api.processor.ActionComplexProcessor;
import org.apache.olingo.server.api.processor.ActionEntityCollectionProcessor;
import org.apache.olingo.server.api.processor.ActionEntityProcessor;
import org.apache.olingo.server.api.processor.ActionPrimitiveCollectionProcessor;
import org.apache.olingo.server.api.processor.ActionPrimitiveProcessor;
import org.apache.olingo.server.api.processor.ActionVoidProcessor;
import org.apache.olingo.server.api.processor.BatchProcessor;
import org.apache.olingo.server.api.processor.ComplexCollectionProcessor;
import org.apache.olingo.server.api.processor.ComplexProcessor;
import org.apache.olingo.server.api.processor.CountEntityCollectionProcessor;
import org.apache.olingo.server.api.processor.DeltaProcessor;
import org.apache.olingo.server.api.processor.EntityProcessor;
import org.apache.olingo.server.api.processor.ErrorProcessor;
import org.apache.olingo.server.api.processor.PrimitiveCollectionProcessor;
import org.apache.olingo.server.api.processor.PrimitiveValueProcessor;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriInfoResource;
import org.apache.olingo.server.core.ODataExceptionHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementing all these Olingo processor interfaces in one class lets Olingo dispatch every
 * supported resource kind and HTTP method to this single instance, which then forwards to the
 * shared ODataProcessor.
 */
public class OlingoProcessor implements EntityProcessor, CountEntityCollectionProcessor, ActionEntityProcessor,
		ActionEntityCollectionProcessor,
		PrimitiveValueProcessor, PrimitiveCollectionProcessor, ActionPrimitiveProcessor,
		ActionPrimitiveCollectionProcessor,
		ComplexProcessor, ComplexCollectionProcessor, ActionComplexProcessor, ActionComplexCollectionProcessor,
		ActionVoidProcessor, BatchProcessor, ErrorProcessor, DeltaProcessor {

	/**
	 * Used by processError for failed requests and for failures while writing the error response.
	 */
	private final static Logger logger = LoggerFactory.getLogger(OlingoProcessor.class);
	/**
	 * A separately named logger, so per-request $batch access lines can be switched on at info
	 * level on their own; logBatchRequest returns at once when info is disabled.
	 */
	private final static Logger accessLogger = LoggerFactory.getLogger("com.sap.cds.adapter.odata.v4.BatchAccess");
	/**
	 * Names of headers that are never copied from the outer $batch request into its inner
	 * requests; matched case-insensitively and filled in by the static block further down.
	 */
	private final static Set<String> batchHeaderPropagationBlacklist;

	// @formatter:off

	private final CdsRequestGlobals globals;
	/**
	 * The delegate doing the actual CDS work; created once per instance from the same globals, so
	 * both share one runtime and OData handle.
	 */
	private final ODataProcessor odataProcessor;

	/**
	 * No further setup is needed; init below is empty, so the instance is ready once constructed.
	 */
	public OlingoProcessor(CdsRequestGlobals globals) {
		this.globals = globals;
		this.odataProcessor = new ODataProcessor(globals);
	}

    // ---------------------------------
    // --------- Processor --------
    // ---------------------------------

	@Override
	public void init(OData odata, ServiceMetadata serviceMetadata) {
    	// nothing to do
    }

    // -----------------------------------
    // --------- EntityProcessor ---------
    // -----------------------------------

	@Override
	public void readEntity(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo, ContentType responseFormat)
			throws ODataApplicationException, ODataLibraryException {
		// Reads carry no body, so the request format is null; create, update and bound entity
		// actions reuse processEntity with a real request format.
		odataProcessor.processEntity(odataRequest, odataResponse, uriInfo, null, responseFormat);
	}

	@Override
	public void readEntityCollection(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo, ContentType responseFormat)
			throws ODataApplicationException, ODataLibraryException {
		// Same collection path as processActionEntityCollection, but without a request format
		// because a collection read has no body.
		odataProcessor.processEntities(odataRequest, odataResponse, uriInfo, null, responseFormat);
	}

	@Override
	public void countEntityCollection(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo)
			throws ODataApplicationException, ODataLibraryException {
		// Checked before any processing, so a $count with $apply answers 501 without reaching
		// processCountRequest.
		handleUnsupportedOptions(uriInfo.asUriInfoResource());

		odataProcessor.processCountRequest(odataRequest, odataResponse, uriInfo);
	}

	/**
	 * Throws rather than returning a flag, so the caller needs no branch; a null apply option
	 * means the request passes unchanged.
	 */
	private void handleUnsupportedOptions(UriInfoResource uriInfo) {
		// $apply is not supported for count requests
		if (uriInfo.getApplyOption() != null) {
			throw new ErrorStatusException(ErrorStatuses.NOT_IMPLEMENTED);
		}
	}

    // ------------------------------------
    // --------- ComplexProcessor ---------
    // ------------------------------------

	@Override
	public void readComplex(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo, ContentType responseFormat)
			throws ODataApplicationException, ODataLibraryException {
		odataProcessor.processSingleComplex(odataRequest, odataResponse, uriInfo, null, responseFormat);
	}

    // ----------------------------------------------
    // --------- ComplexCollectionProcessor ---------
    // ----------------------------------------------

	@Override
	public void readComplexCollection(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo, ContentType responseFormat)
			throws ODataApplicationException, ODataLibraryException {
		odataProcessor.processCollectionComplex(odataRequest, odataResponse, uriInfo, null, responseFormat);
	}

    // ---------------------------------------
    // --------- PrimitiveProcessor ---------
    // ---------------------------------------

	@Override
	public void readPrimitive(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo, ContentType responseFormat)
			throws ODataApplicationException, ODataLibraryException {
		// A single primitive property read; the raw $value form is handled separately by
		// processSinglePrimitiveValue below.
		odataProcessor.processSinglePrimitive(odataRequest, odataResponse, uriInfo, null, responseFormat);
	}

    // ------------------------------------------
    // --------- PrimitiveValueProcessor ---------
    // ------------------------------------------

	@Override
	public void readPrimitiveValue(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo, ContentType responseFormat)
			throws ODataApplicationException, ODataLibraryException {
		odataProcessor.processSinglePrimitiveValue(odataRequest, odataResponse, uriInfo, null, responseFormat);
	}

    // ---------------------------------------------------
    // --------- PrimitiveCollectionProcessor ---------
    // ---------------------------------------------------

	@Override
	public void readPrimitiveCollection(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
			ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
		odataProcessor.processCollectionPrimitive(odataRequest, odataResponse, uriInfo, null, responseFormat);
	}

	// --------------------------------------------
    // --------- ActionEntityProcessor ---------
    // --------------------------------------------

	@Override
	public void createEntity(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
		// Creation goes through the same processEntity as reads, but here the request format is
		// passed, unlike the read path.
		odataProcessor.processEntity(odataRequest, odataResponse, uriInfo, requestFormat, responseFormat);
	}

	@Override
	public void processActionEntity(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
		odataProcessor.processEntity(odataRequest, odataResponse, uriInfo, requestFormat, responseFormat);
	}

	@Override
	public void processActionEntityCollection(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
		// Actions returning entity collections share processEntities with collection reads,
		// differing only in the non-null request format.
		odataProcessor.processEntities(odataRequest, odataResponse, uriInfo, requestFormat, responseFormat);
	}

    // ---------------------------------------------
    // --------- ActionComplexProcessor ---------
    // ---------------------------------------------

	@Override
	public void processActionComplex(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
		odataProcessor.processSingleComplex(odataRequest, odataResponse, uriInfo, requestFormat, responseFormat);
	}

    // ----------------------------------------------------
    // --------- ActionComplexCollectionProcessor ---------
    // ----------------------------------------------------

	@Override
	public void processActionComplexCollection(ODataRequest odataRequest, ODataResponse odataResponse,
			UriInfo uriInfo, ContentType requestFormat, ContentType responseFormat)
			throws ODataApplicationException, ODataLibraryException {
		odataProcessor.processCollectionComplex(odataRequest, odataResponse, uriInfo, requestFormat, responseFormat);
	}

    // ---------------------------------------------
    // --------- ActionPrimitiveProcessor ---------
    // ---------------------------------------------

	@Override
	public void processActionPrimitive(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
		odataProcessor.processSinglePrimitive(odataRequest, odataResponse, uriInfo, requestFormat, responseFormat);
	}

	// ----------------------------------------------------
    // --------- ActionPrimitiveCollectionProcessor ---------
    // ----------------------------------------------------

	@Override
	public void processActionPrimitiveCollection(ODataRequest odataRequest, ODataResponse odataResponse,
			UriInfo uriInfo, ContentType requestFormat, ContentType responseFormat)
			throws ODataApplicationException, ODataLibraryException {
		odataProcessor.processCollectionPrimitive(odataRequest, odataResponse, uriInfo, requestFormat, responseFormat);
	}

    // ---------------------------------------------
    // --------- ActionVoidProcessor ---------
    // ---------------------------------------------

	@Override
	public void processActionVoid(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
			ContentType requestFormat) throws ODataApplicationException, ODataLibraryException {
		// A void action has no result to serialize, so no response format exists and the
		// no-content path is used.
		odataProcessor.processNoContentRequest(odataRequest, odataResponse, uriInfo, requestFormat);
	}

	// --------------------------------------------
    // --------- UpdatableEntityProcessor --------
    // --------------------------------------------

	@Override
	public void updateEntity(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo, ContentType requestFormat,
			ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
		// PUT and PATCH on a single entity also go through processEntity, with both formats
		// supplied.
		odataProcessor.processEntity(odataRequest, odataResponse, uriInfo, requestFormat, responseFormat);
	}

    // ----------------------------------------------------------
    // --------- UpdatableEntityCollectionProcessor --------
    // ----------------------------------------------------------

	// Apache Olingo 5.0.0 declares this in no processor interface and answers PATCH on a
	// collection with 405, so it is not called.
	public void updateEntityCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
		odataProcessor.processEntities(request, response, uriInfo, requestFormat, responseFormat);
	}

	// --------------------------------------------
    // --------- UpdatableComplexProcessor --------
    // --------------------------------------------

	@Override
	public void updateComplex(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo, ContentType requestFormat,
			ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
		// Updating a single complex property is refused with 501, while updating a complex
		// collection below is forwarded.
		throw new ErrorStatusException(ErrorStatuses.NOT_IMPLEMENTED);
	}

    // ----------------------------------------------------------
    // --------- UpdatableComplexCollectionProcessor ---------
    // ----------------------------------------------------------

	@Override
	public void updateComplexCollection(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
		// Unlike updateComplex, collection updates of complex values are forwarded with both
		// formats.
		odataProcessor.processCollectionComplex(odataRequest, odataResponse, uriInfo, requestFormat, responseFormat);
	}

    // ---------------------------------------------
    // --------- UpdatablePrimitiveProcessor ---------
    // ---------------------------------------------

	@Override
	public void updatePrimitive(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
		// Updates of a single primitive property reuse the same path as reading it, now with a
		// request format.
		odataProcessor.processSinglePrimitive(odataRequest, odataResponse, uriInfo, requestFormat, responseFormat);
	}

    // ------------------------------------------------
    // --------- UpdatablePrimitiveValueProcessor ---------
    // ------------------------------------------------

	@Override
	public void updatePrimitiveValue(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
		// Raw $value updates reuse the $value read path with a request format.
		odataProcessor.processSinglePrimitiveValue(odataRequest, odataResponse, uriInfo, requestFormat, responseFormat);
	}

    // ----------------------------------------------------
    // --------- UpdatablePrimitiveCollectionProcessor ---------
    // ----------------------------------------------------

	@Override
	public void updatePrimitiveCollection(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
		// Primitive collection updates reuse the collection read path with a request format.
		odataProcessor.processCollectionPrimitive(odataRequest, odataResponse, uriInfo, requestFormat, responseFormat);
	}

	// ---------------------------------------
    // --------- DeletableEntityProcessor ---------
    // ---------------------------------------

	@Override
	public void deleteEntity(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo)
			throws ODataApplicationException, ODataLibraryException {
		// Deletes have no request body, so the request format is null and the result is a
		// no-content response.
		odataProcessor.processNoContentRequest(odataRequest, odataResponse, uriInfo, null);
	}

	// ---------------------------------------
    // --------- DeletableComplexProcessor ---------
    // ---------------------------------------

	@Override
	public void deleteComplex(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo)
			throws ODataApplicationException, ODataLibraryException {
		// Deleting a single complex property is refused with 501, unlike deleting a complex
		// collection or a primitive.
		throw new ErrorStatusException(ErrorStatuses.NOT_IMPLEMENTED);
	}

	// ---------------------------------------
    // --------- DeletableComplexCollectionProcessor ---------
    // ---------------------------------------

	@Override
	public void deleteComplexCollection(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo)
			throws ODataApplicationException, ODataLibraryException {
		// Forwarded to the same no-content path as entity deletion.
		odataProcessor.processNoContentRequest(odataRequest, odataResponse, uriInfo, null);
	}

	// ---------------------------------------
    // --------- DeletablePrimitiveProcessor ---------
    // ---------------------------------------

	@Override
	public void deletePrimitive(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo)
			throws ODataApplicationException, ODataLibraryException {
		// Forwarded to the same no-content path as entity deletion.
		odataProcessor.processNoContentRequest(odataRequest, odataResponse, uriInfo, null);
	}

	// -----------------------------------------
    // --------- DeletablePrimitiveValueProcessor ---------
    // -----------------------------------------

	@Override
	public void deletePrimitiveValue(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo)
			throws ODataApplicationException, ODataLibraryException {
		// Forwarded to the same no-content path as entity deletion.
		odataProcessor.processNoContentRequest(odataRequest, odataResponse, uriInfo, null);
	}

	// ---------------------------------------------------------
    // --------- DeletablePrimitiveCollectionProcessor ---------
    // ---------------------------------------------------------

	@Override
	public void deletePrimitiveCollection(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo)
			throws ODataApplicationException, ODataLibraryException {
		// Forwarded to the same no-content path as entity deletion.
		odataProcessor.processNoContentRequest(odataRequest, odataResponse, uriInfo, null);
	}

	// -----------------------------------
	// --------- BatchProcessor ---------
	// -----------------------------------

	@Override
	public void processBatch(BatchFacade facade, ODataRequest odataRequest, ODataResponse odataResponse)
			throws ODataApplicationException, ODataLibraryException {

		// The Prefer header decides two things below: whether the part loop stops at the first
		// failing part, and whether Preference-Applied is echoed back.
		Preferences preferences = globals.getOData().createPreferences(odataRequest.getHeaders("Prefer"));
		boolean continueOnError = preferences.hasContinueOnError();

		// The boundary from the outer Content-Type is reused both to parse the body and to
		// serialize the reply, so the response parts are split by the same boundary.
		String boundary = facade.extractBoundaryFromContentType(odataRequest.getHeader("Content-Type"));
		// The raw base and service resolution URIs let the deserializer resolve the relative URLs
		// inside the parts against the outer request.
		BatchOptions options = BatchOptions.with()
				.rawBaseUri(odataRequest.getRawBaseUri())
				.rawServiceResolutionUri(odataRequest.getRawServiceResolutionUri())
				.build();
		// Each resulting part is either a single request or a change set holding several requests.
		List<BatchRequestPart> parts = globals.getOData().createFixedFormatDeserializer()
				.parseBatchRequest(odataRequest.getBody(), boundary, options);

		// The limit counts individual requests across all parts, not parts, and a negative value
		// disables the check. Example: limit 2 with one single request and one change set of two
		// gives a sum of 3, and 2 < 3 rejects the whole batch before anything runs; limit 0
		// rejects any batch with at least one request.
		long requestSizeLimit =
			globals.getRuntime().getEnvironment().getCdsProperties().getOdataV4().getBatch().getMaxRequests();
		if(requestSizeLimit >= 0 && requestSizeLimit < parts.stream().mapToLong(p -> p.getRequests().size()).sum())
			throw new ErrorStatusException(CdsErrorStatuses.BATCH_TOO_MANY_REQUESTS);

		// Collects one response part per executed part, in request order, for serialization after
		// the loop.
		List<ODataResponsePart> responseParts = new ArrayList<>();

		// prepare headers to be copied over to individual requests which don't have them already
		Set<String> allowedParentHeaders =
				Sets.filter(odataRequest.getAllHeaders().keySet(),
						header -> batchHeaderPropagationBlacklist.stream().noneMatch(b -> header.equalsIgnoreCase(b)));

		// The label lets the status check at the end of the body leave this outer loop from inside
		// the inner response loop.
		partLoop:
		for (BatchRequestPart part : parts) {
			// are there any headers we need to forward?
			for (ODataRequest req : part.getRequests())
				for (String header : allowedParentHeaders)
					if (StringUtils.isEmpty(req.getHeader(header))) {
						// A header is copied only when the inner request lacks it or has it empty,
						// and the parent value is not empty. Example: a parent Authorization
						// header is copied into an inner request without one, while Accept or
						// If-Match never are.
						String parentHeader = odataRequest.getHeader(header);
						if (!StringUtils.isEmpty(parentHeader))
							req.addHeader(header, parentHeader);
					}

			// a dedicated span is created only for batch parts holding a single request
			Optional<Span> span = part.getRequests().size() == 1 ?
				OpenTelemetryUtils.createSpan(OpenTelemetryUtils.CdsSpanType.ODATA_BATCH) : Optional.empty();

			// The span is renamed and tagged after the single request the part holds.
			span.ifPresent(s -> {
				ODataRequest request = part.getRequests().get(0);
				updateSpan(request, s);
			});
			ODataResponsePart responsePart;
			// Starting from null lets the finally block tell whether a scope was actually opened
			// before closing it.
			Scope scope = null;
			try {
				// Making the span current lets spans created while the request is handled nest
				// under it.
				scope = span.map(Span::makeCurrent).orElse(null);
				// The facade routes a single request back to the processor methods above and a
				// change set to processChangeSet.
				responsePart = facade.handleBatchRequest(part);

				// Single-request parts have one response, so the first response's status is the
				// one recorded.
				span.ifPresent(s -> s.setAttribute(OpenTelemetryUtils.HTTP_STATUS_CODE,
						responsePart.getResponses().get(0).getStatusCode()));
			} catch (Exception e) {
				// The exception is recorded on the span and rethrown unchanged; the finally block
				// still ends the span on both paths.
				OpenTelemetryUtils.recordException(span, e);
				throw e;
			} finally {
				if (scope != null)
					scope.close();
				OpenTelemetryUtils.endSpan(span);
			}

			// Logged after the span has ended, and only for parts that returned normally, since an
			// exception leaves the method above.
			logBatchRequest(part, responsePart);

			responseParts.add(responsePart);
			// Without continue-on-error, the loop stops after the first part with any response
			// status from 400 to 600, and that failing part is still in the reply. Example: parts
			// A (200), B (404), C gives a reply with A and B, and C never runs.
			if (!continueOnError)
				// stop if we encounter error response
				for (ODataResponse response : responsePart.getResponses()) {
					int statusCode = response.getStatusCode();
					if (statusCode >= 400 && statusCode <= 600)
						break partLoop;
				}
		}

		// Serializes only the collected parts, so parts skipped by the early stop produce no
		// output.
		InputStream responseContent = globals.getOData().createFixedFormatSerializer().batchResponse(responseParts, boundary);

		// The response names the same boundary the request used, so the client can split the reply
		// the way it split its request.
		odataResponse.setHeader("Content-Type", ContentType.MULTIPART_MIXED + ";boundary=" + boundary);
		odataResponse.setHeader("OData-Version", ODataUtils.getODataVersion(odataRequest));
		odataResponse.setContent(responseContent);
		odataResponse.setStatusCode(HttpStatusCode.OK.getStatusCode());

		// Only echoed when the client asked for continue-on-error, which this method then honoured
		// by running every part.
		if(continueOnError)
		    odataResponse.setHeader("Preference-Applied", PreferencesApplied.with().continueOnError().build().toValueString());
	}

	@Override
	public ODataResponsePart processChangeSet(BatchFacade facade, List<ODataRequest> odataRequests)
			throws ODataApplicationException, ODataLibraryException {
		try {
			// Every request of the change set runs inside one change set context, and the value
			// returned by the callback becomes this method's result.
			return globals.getRuntime().changeSetContext().run(context -> {
				List<ODataResponse> responses = new ArrayList<>();
				for (ODataRequest request : odataRequests) {
					// Every request in the change set gets its own span, flagged as part of a
					// change set in addition to the batch attributes.
					Optional<Span> span = OpenTelemetryUtils.createSpan(OpenTelemetryUtils.CdsSpanType.ODATA_BATCH);
					span.ifPresent(s -> {
						updateSpan(request, s);
						s.setAttribute(OpenTelemetryUtils.CDS_ODATA_IS_CHANGESET, true);
					});
					ODataResponse response;
					Scope scope = null;
					try {
						scope = span.map(Span::makeCurrent).orElse(null);
						response = facade.handleODataRequest(request);
						span.ifPresent(s -> s.setAttribute(OpenTelemetryUtils.HTTP_STATUS_CODE, response.getStatusCode()));
					} catch (ODataApplicationException | ODataLibraryException odataException) {
						// Olingo's checked exceptions are wrapped as SERVER_ERROR
						// ErrorStatusExceptions before being recorded and rethrown, so the context
						// sees a ServiceException with a 500 status.
						ErrorStatusException wrappedException = new ErrorStatusException(ErrorStatuses.SERVER_ERROR, odataException);
						OpenTelemetryUtils.recordException(span, wrappedException);
						throw wrappedException;
					} catch (Exception e) {
						OpenTelemetryUtils.recordException(span, e);
						throw e;
					} finally {
						if (scope != null)
							scope.close();
						OpenTelemetryUtils.endSpan(span);
					}

					// 2xx and 3xx responses count as success and are collected for the change set
					// response; any other cancels the change set, so its earlier writes are undone.
					if (response.getStatusCode() >= 200 && response.getStatusCode() < 400)
						responses.add(response);
					else {
						context.markForCancel();
						// The part holds only the failing response and is flagged as no change
						// set; responses already gathered for earlier requests are dropped.
						// Example: three requests where the second answers 412 yield a part
						// containing just that 412 and the third never runs.
						return new ODataResponsePart(response, false);
					}
				}
				// Reached only when every request succeeded, giving one change set part with all
				// responses in request order.
				return new ODataResponsePart(responses, true);
			});
		} catch(Exception e){
			// Any exception thrown in the context is turned into a single error part instead of
			// failing the whole batch.
			ODataResponse errorResponse = new ODataResponse();
			// The first request supplies the data processError needs for the error body, such as
			// the OData version, and the error is always written as JSON.
			processError(odataRequests.get(0), errorResponse, ODataExceptionHelper.createServerErrorObject(e), ContentType.APPLICATION_JSON);
			return new ODataResponsePart(errorResponse, false);
		}
	}

	// --------------------------------------
	// --------- ErrorProcessor ---------
	// --------------------------------------

	@Override
	public void processError(ODataRequest odataRequest, ODataResponse odataResponse, ODataServerError serverError, ContentType responseFormat) {

		// Read before the try block so the fallback branch can still localize its generic message
		// if converting the error fails.
		Locale locale =
				RequestContext.getCurrent(globals.getRuntime()).getParameterInfo().getLocale();
		try {
			final CdsODataResponse cdsResponse;

			Exception exception = serverError.getException();
			// A ServiceException already carries its CDS status and message, so it is converted
			// directly.
			if (exception instanceof ServiceException) {
				ServiceException serviceException = (ServiceException) exception;
				cdsResponse = ODataUtils.toErrorResponse(serviceException, globals);
			} else {
				// Otherwise Olingo's HTTP status is mapped to an ErrorStatus, and codes with no
				// match fall back to SERVER_ERROR.
				ErrorStatus errorStatus = ErrorStatuses.getByCode(serverError.getStatusCode());
				if(errorStatus == null)
					errorStatus = ErrorStatuses.SERVER_ERROR;

				ServiceException errorException;
				String message = serverError.getMessage();
				// An empty Olingo message leaves the text to the error status itself; a non-empty
				// one is kept as the error message, with the original exception as cause.
				if (StringUtils.isEmpty(message))
					errorException = new ErrorStatusException(errorStatus, exception);
				else
					errorException = new ServiceException(errorStatus, message, exception);
				cdsResponse = ODataUtils.toErrorResponse(errorException, globals);
			}

			// 5xx responses are logged as errors, other responses caused by an exception only at debug level
			if (cdsResponse.getStatusCode() >= 500 && cdsResponse.getStatusCode() < 600) {
				if (exception != null)
					logger.error(exception.getMessage(), exception);
				else
					logger.error(serverError.getMessage());
			} else {
				if (exception != null)
					logger.debug(exception.getMessage(), exception);
				else
					logger.error(serverError.getMessage());
			}

			// reset all headers set so far before writing the error response
			odataResponse.getAllHeaders().keySet().stream()
					.collect(Collectors.toList())
					.stream()
					.forEach(k -> odataResponse.setHeader(k, ""));

			// Writes status, payload and headers for the error in the requested format.
			ODataUtils.setODataErrorResponse(globals.getOData(), odataRequest, odataResponse, cdsResponse,
					null, responseFormat);

		} catch (Exception e) {
			// If anything above fails, a fixed JSON body with code 500 and a generic localized
			// message is written without ODataUtils, so an error response is still produced.
			logger.error("An unexpected error occurred during error processing", e);

			String message =
					new ErrorStatusException(ErrorStatuses.SERVER_ERROR)
							.getLocalizedMessage(locale);
			String responseContent =
					"{\"error\":{\"code\":\"500\",\"message\":\"" + message + "\"}}";
			odataResponse.setContent(IOUtils.toInputStream(responseContent, StandardCharsets.UTF_8));
			odataResponse.setStatusCode(HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode());
			odataResponse.setHeader("Content-Type", ContentType.APPLICATION_JSON.toContentTypeString());
			odataResponse.setHeader("OData-Version", ODataUtils.getODataVersion(odataRequest));
		}
	}

	static {
		// Lists headers that describe or condition one particular request: negotiation, body
		// description, Content-ID, MIME-Version and the If-Match family. Copying the outer
		// multipart Content-Type or a parent If-Match into an inner request would mislabel that
		// request.
		batchHeaderPropagationBlacklist =
				new HashSet<>(Arrays.asList("Accept", "Accept-Encoding", "Accept-Charset", "Content-Type",
						"Content-Length", "Content-Encoding", "Content-Language", "Content-Location",
						"Content-ID", "Content-Transfer-Encoding", "MIME-Version", "If-Match", "If-None-Match"));
	}

	/**
	 * Writes one info line per inner request, in the form "$batch <method> <path relative to the
	 * base URI> <status>". Example: base "/odata/v4/Svc" with request URI "/odata/v4/Svc/Books(1)"
	 * answered with 200 gives "$batch GET /Books(1) 200".
	 */
	private static void logBatchRequest(BatchRequestPart requestPart, ODataResponsePart responsePart) {
		if (!accessLogger.isInfoEnabled())
			return;

		List<ODataRequest> requests = requestPart.getRequests();
		List<ODataResponse> responses = responsePart.getResponses();
		for (int i = 0; i < requests.size(); i++) {
			StringBuilder builder = new StringBuilder();
			ODataRequest request = requests.get(i);
			builder.append("$batch ").append(request.getMethod()).append(" ");
			builder.append(request.getRawRequestUri().substring(request.getRawBaseUri().length()));

			final ODataResponse response;
			// Requests and responses are paired by index; when there are fewer responses, the
			// first response is used for the remaining requests.
			if (responses.size() > i) {
				response = responses.get(i);
			} else {
				// it is possible to have more requests and only one response,
				// if the response signals an error (e.g. 4xx or 5xx)
				response = responses.get(0);
			}
			builder.append(" ").append(response.getStatusCode());

			accessLogger.info(builder.toString());
		}
	}

	/**
	 * Names the span "<method> <OData path>" and sets the HTTP method, scheme, target and batch
	 * flag; used for single-request parts and for each change set request.
	 */
	private static void updateSpan(ODataRequest request, Span s ) {
		final String method = request.getMethod().name();
		final String path = request.getRawODataPath();
		s.updateName( method + " " + path );
		s.setAttribute(OpenTelemetryUtils.HTTP_METHOD, method);
		s.setAttribute(OpenTelemetryUtils.HTTP_SCHEME, request.getProtocol());
		s.setAttribute(OpenTelemetryUtils.HTTP_TARGET, path);
		s.setAttribute(OpenTelemetryUtils.CDS_ODATA_IS_BATCH, true);
	}
}
