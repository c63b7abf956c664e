/*
 * Serves as the shared base of the OData request processors: each request is wrapped in a
 * CdsODataRequest, run through a new CdsProcessor, and the resulting CdsODataResponse flows back
 * through a callback. The concrete processors supply that callback to serialize bodies, using the
 * helpers here to build context URLs, serializers and inline counts. setODataResponse is the last
 * step on every path and writes status, content and headers. The only state is the
 * CdsRequestGlobals, which gives access to the OData factory, the runtime and the EDM lookups.
 */
package com.sap.cds.adapter.odata.v4.processors;

import com.sap.cds.Result;
import com.sap.cds.adapter.odata.v4.CdsRequestGlobals;
import com.sap.cds.adapter.odata.v4.processors.request.CdsODataRequest;
import com.sap.cds.adapter.odata.v4.processors.response.CdsODataResponse;
import com.sap.cds.adapter.odata.v4.processors.response.ResultSetProcessor;
import com.sap.cds.adapter.odata.v4.utils.EdmUtils;
import com.sap.cds.adapter.odata.v4.utils.MessagesUtils;
import com.sap.cds.adapter.odata.v4.utils.ODataUtils;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.StringUtils;

import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.BiConsumer;

import org.apache.olingo.commons.api.data.ContextURL;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Link;
import org.apache.olingo.commons.api.edm.EdmBindingTarget;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmReturnType;
import org.apache.olingo.commons.api.edm.EdmStructuredType;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpMethod;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.commons.core.edm.primitivetype.EdmStream;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.prefer.Preferences;
import org.apache.olingo.server.api.prefer.PreferencesApplied;
import org.apache.olingo.server.api.serializer.EdmAssistedSerializer;
import org.apache.olingo.server.api.serializer.ODataSerializer;
import org.apache.olingo.server.api.serializer.SerializerException;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceKind;
import org.apache.olingo.server.api.uri.UriResourceNavigation;
import org.apache.olingo.server.api.uri.UriResourcePartTyped;
import org.apache.olingo.server.api.uri.UriResourcePrimitiveProperty;
import org.apache.olingo.server.api.uri.UriResourceProperty;
import org.apache.olingo.server.api.uri.queryoption.ExpandOption;
import org.apache.olingo.server.api.uri.queryoption.SelectOption;

/**
 * Runs an OData request through the CdsProcessor and hands the CDS response to the serializing
 * step of the subclass. Error responses and 304 are written here, before that step runs.
 */
public abstract class AbstractODataProcessor {

	/**
	 * Header name under which setODataResponse puts the request context's messages on 2xx
	 * responses.
	 */
	private static final String SAP_MESSAGES = "sap-messages";

	/**
	 * Source of the Olingo OData factory, the CDS runtime and the EDM helpers; each EdmUtils below
	 * is built fresh from it.
	 */
	protected final CdsRequestGlobals globals;

	protected AbstractODataProcessor(CdsRequestGlobals globals) {
		this.globals = globals;
	}

	public abstract void processEntity(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat);

	public abstract void processEntities(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat);

	public abstract void processSingleComplex(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat);

	public abstract void processCollectionComplex(ODataRequest odataRequest, ODataResponse odataResponse,
			UriInfo uriInfo, ContentType requestFormat, ContentType responseFormat);

	public abstract void processSinglePrimitive(ODataRequest odataRequest, ODataResponse odataResponse,
			UriInfo uriInfo, ContentType requestFormat, ContentType responseFormat);

	public abstract void processSinglePrimitiveValue(ODataRequest odataRequest, ODataResponse odataResponse,
			UriInfo uriInfo, ContentType requestFormat, ContentType responseFormat);

	public abstract void processCollectionPrimitive(ODataRequest odataRequest, ODataResponse odataResponse,
			UriInfo uriInfo, ContentType requestFormat, ContentType responseFormat);

	/**
	 * /$count: the count is written as plain text.
	 */
	public void processCountRequest(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo) {
		// The step only runs for responses below 400 other than 304, so the result it counts comes
		// from a successful read.
		processRequest(odataRequest, odataResponse, uriInfo, null, (cdsRequest, cdsResponse) -> {
			InputStream content;
			try {
				// The fixed-format serializer writes the bare number, which is why the content
				// type set below is TEXT_PLAIN and not a negotiated format.
				content = globals.getOData().createFixedFormatSerializer()
						.count(ResultSetProcessor.toCount(cdsResponse.getResult()));
			} catch (SerializerException e) {
				// Serializer failures leave the callback as an ErrorStatusException rather than a
				// checked exception.
				throw new ErrorStatusException(CdsErrorStatuses.RESPONSE_SERIALIZATION_FAILED, e);
			}
			setODataResponse(cdsRequest, cdsResponse, odataResponse, content, ContentType.TEXT_PLAIN);
		});
	}

	/**
	 * Deletes and actions without a return type answer without a body.
	 */
	public void processNoContentRequest(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
			ContentType requestFormat) {
		// Passing null content makes setODataResponse turn any 2xx status into 204, e.g. a 200
		// from an action becomes 204.
		processRequest(odataRequest, odataResponse, uriInfo, requestFormat,
				(cdsRequest, cdsResponse) -> setODataResponse(cdsRequest, cdsResponse, odataResponse, null, null));
	}

	/**
	 * Builds the CDS request and runs it. An error response is written as an OData JSON error and
	 * 304 as an empty response; any other response goes to the given step.
	 */
	protected void processRequest(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
			ContentType requestFormat, BiConsumer<CdsODataRequest, CdsODataResponse> responseProcessor) {
		// The same request object is handed to the step, so the step can read the response type,
		// the last resource and the return preference.
		CdsODataRequest cdsRequest = new CdsODataRequest(odataRequest, uriInfo, requestFormat, globals);
		new CdsProcessor(globals).processRequest(cdsRequest, cdsResponse -> {
			// Every status from 400 up, 5xx included, is written as a JSON error whatever format
			// was negotiated, and the subclass step never sees it.
			if (cdsResponse.getStatusCode() >= 400) {
				ODataUtils.setODataErrorResponse(globals.getOData(), odataRequest, odataResponse, cdsResponse, null,
						ContentType.APPLICATION_JSON);
			} else if (cdsResponse.getStatusCode() == HttpStatusCode.NOT_MODIFIED.getStatusCode()) {
				// 304 gets no body; since it is not 2xx it stays 304 and gets no sap-messages
				// header.
				setODataResponse(cdsRequest, cdsResponse, odataResponse, null, null);
			} else {
				// All other codes, e.g. 200, 201 or a 3xx other than 304, go to the subclass step.
				responseProcessor.accept(cdsRequest, cdsResponse);
			}
		});
	}

	/**
	 * The context URL of the response, with the service root as absolute base: an entity set or
	 * singleton (with $entity for a single entity), a property below an entity, or the type of an
	 * operation result.
	 */
	protected ContextURL getContextUrl(CdsODataRequest cdsRequest, boolean isCollection, SelectOption select,
			ExpandOption expand) {
		ODataRequest odataRequest = cdsRequest.getODataRequest();
		// The trailing slash makes the raw base URI usable as service root, e.g.
		// ".../odata/v4/Cat" gives ".../odata/v4/Cat/".
		ContextURL.Builder builder = ContextURL.with()
				.serviceRoot(URI.create(odataRequest.getRawBaseUri() + "/"));
		EdmType type = cdsRequest.getResponseType();
		UriResource lastResource = cdsRequest.getLastResource();
		// Only entity types resolve to an entity set or singleton; complex and primitive results
		// keep null and fall to the type branch.
		EdmBindingTarget target = type instanceof EdmEntityType
				? new EdmUtils(globals).getEdmBindingTarget((EdmEntityType) type)
				: null;

		// Since && binds tighter than ||, this branch takes any property segment, but a navigation
		// segment only when it is a containment.
		if (lastResource instanceof UriResourceProperty || lastResource.getKind() == UriResourceKind.navigationProperty
				&& ((UriResourceNavigation) lastResource).getProperty().containsTarget()) {
			// the path as requested, e.g. Books(1)/title: set name, key and the path below it
			String path = odataRequest.getRawODataPath().substring(1);
			int slash = path.indexOf('/');
			String first = slash < 0 ? path : path.substring(0, slash);
			int paren = first.indexOf('(');
			builder.entitySetOrSingletonOrType(paren < 0 ? first : first.substring(0, paren));
			if (paren >= 0) {
				// The raw key text is used as sent, e.g. "Books(ID=1,IsActiveEntity=true)" gives
				// key path "ID=1,IsActiveEntity=true".
				builder.keyPath(first.substring(paren + 1, first.lastIndexOf(')')));
			}
			if (slash >= 0) {
				builder.navOrPropertyPath(path.substring(slash + 1));
			}
		} else if (target != null) {
			// The name comes from the EDM binding target, not from the URL, so a navigation to an
			// entity type gets its target set's name.
			builder.entitySetOrSingletonOrType(target.getName());
			// A single entity gets the $entity suffix, e.g. Books(1) gives Books/$entity, while a
			// singleton keeps its bare name.
			if (!isCollection && lastResource.getKind() != UriResourceKind.singleton) {
				builder.suffix(ContextURL.Suffix.ENTITY);
			}
		} else {
			// Operation results and non-entity types are described by their type, e.g.
			// Collection(Edm.String) when isCollection is set.
			builder.type(type);
			if (isCollection) {
				builder.asCollection();
			}
		}

		// A select list is only added for structured types that have $select or $expand; primitive
		// results never get one.
		if (type instanceof EdmStructuredType && (select != null || expand != null)) {
			try {
				builder.selectList(globals.getOData().createUriHelper()
						.buildContextURLSelectList((EdmStructuredType) type, expand, select));
			} catch (SerializerException e) {
				throw new ErrorStatusException(CdsErrorStatuses.RESPONSE_SERIALIZATION_FAILED, e);
			}
		}
		return builder.build();
	}

	protected ODataSerializer createSerializer(ODataRequest odataRequest, ContentType responseFormat)
			throws SerializerException {
		// The serializer is limited to the single OData version the request asks for.
		return globals.getOData().createSerializer(responseFormat,
				Arrays.asList(ODataUtils.getODataVersion(odataRequest)));
	}

	protected EdmAssistedSerializer createSerializerForApply(ODataRequest odataRequest, ContentType responseFormat)
			throws SerializerException {
		// Olingo's EDM-assisted serializer, created with the same single-version list as
		// createSerializer.
		return globals.getOData().createEdmAssistedSerializer(responseFormat,
				Arrays.asList(ODataUtils.getODataVersion(odataRequest)));
	}

	/**
	 * Sets the count of each inline collection expanded with $count=true, on all levels, to the
	 * number of its entities when the result gave no count.
	 */
	protected void checkCountOptionsOnExpand(Entity entity, ExpandOption expandOption) {
		// A null expand option ends the recursion.
		if (expandOption != null) {
			expandOption.getExpandItems().forEach(expandItem -> {
				if (expandItem.getCountOption() != null && expandItem.getCountOption().getValue()) {
					// Only the first segment of the expand path names the link, e.g.
					// $expand=author($count=true) looks up "author"; an empty path gives "" and
					// finds no link.
					String expandedItemName = !expandItem.getResourcePath().getUriResourceParts().isEmpty()
							? expandItem.getResourcePath().getUriResourceParts().get(0).getSegmentValue()
							: "";

					Link link = entity.getNavigationLink(expandedItemName);
					// A to-one navigation has no inline entity set and is skipped.
					EntityCollection inlineEntityCollection = link != null ? link.getInlineEntitySet() : null;
					if (inlineEntityCollection != null) {
						// Set count of the inline collection, unless the result gave it
						if (inlineEntityCollection.getCount() == null) {
							// Three inline entities with no count get count 3; a count already
							// present is kept.
							inlineEntityCollection.setCount(inlineEntityCollection.getEntities().size());
						}
						if (expandItem.getExpandOption() != null) {
							// Descends into each inline entity with the nested expand option, so
							// deeper levels are counted too.
							inlineEntityCollection.getEntities().forEach(inlineEntity -> checkCountOptionsOnExpand(
									inlineEntity, expandItem.getExpandOption()));
						}
					}
				}
			});
		}
	}

	/**
	 * With $count=true the collection carries the inline count of the result, if it has one
	 * (an operation's result has none).
	 */
	protected void setInlineCount(UriInfo uriInfo, Result result, EntityCollection entityCollection) {
		// A negative inline count means the result has none, so the collection keeps no count; 42
		// would be set as 42.
		if (uriInfo.getCountOption() != null && uriInfo.getCountOption().getValue() && result.inlineCount() >= 0) {
			entityCollection.setCount((int) result.inlineCount());
		}
	}

	/**
	 * Writes status, body and headers. A 2xx response without a body becomes 204. Messages of the
	 * request go into the sap-messages header of a 2xx response.
	 */
	protected void setODataResponse(CdsODataRequest cdsRequest, CdsODataResponse cdsResponse,
			ODataResponse odataResponse, InputStream content, ContentType contentType) {
		ODataRequest odataRequest = cdsRequest.getODataRequest();
		int statusCode = cdsResponse.getStatusCode();
		// E.g. 201 with null content becomes 204, while 304 or an error code passes through
		// unchanged.
		if (content == null && statusCode >= 200 && statusCode < 300) {
			statusCode = HttpStatusCode.NO_CONTENT.getStatusCode();
		}
		odataResponse.setStatusCode(statusCode);
		if (content != null) {
			odataResponse.setContent(content);
			// A body may be written without a Content-Type when the caller passes none.
			if (contentType != null) {
				odataResponse.setHeader("Content-Type", contentType.toContentTypeString());
			}
		}
		// OData-Version is set on every response this method writes, 304 included.
		odataResponse.setHeader("OData-Version", ODataUtils.getODataVersion(odataRequest));

		Preferences.Return returnPreference = cdsRequest.getReturnPreference();
		// The applied return preference is echoed only for non-GET requests.
		if (returnPreference != null && odataRequest.getMethod() != HttpMethod.GET) {
			odataResponse.setHeader("Preference-Applied",
					PreferencesApplied.with().returnRepresentation(returnPreference).build().toValueString());
		}

		// This tests the final status, so a 2xx turned into 204 still gets messages; they come
		// from the current RequestContext, not from the CDS response.
		if (statusCode >= 200 && statusCode < 300) {
			String sapMessages = MessagesUtils.getSapMessagesHeader(null,
					RequestContext.getCurrent(globals.getRuntime()).getMessages());
			// A null or empty header value is not written.
			if (!StringUtils.isEmpty(sapMessages)) {
				odataResponse.setHeader(SAP_MESSAGES, sapMessages);
			}
		}
	}

	/**
	 * A GET of a stream property, whose body is read from the data after processing returns.
	 */
	protected boolean isGetStreamContext(ODataRequest odataRequest, UriInfo uriInfo, ContentType requestFormat) {
		// Non-GET requests and requests without resource parts are never stream requests.
		if (odataRequest.getMethod() != HttpMethod.GET || uriInfo.getUriResourceParts().isEmpty()) {
			return false;
		}
		UriResource lastResource = uriInfo.getUriResourceParts().get(uriInfo.getUriResourceParts().size() - 1);
		// Only the last segment counts: GET Books(1)/cover is true, while Books(1)/cover/$value is
		// false because its last segment is $value.
		return lastResource instanceof UriResourcePrimitiveProperty
				&& ((UriResourcePrimitiveProperty) lastResource).getProperty().getType() instanceof EdmStream;
	}

	protected Optional<EdmProperty> getEdmProperty(CdsODataRequest cdsRequest) {
		// The property behind the last typed segment, as resolved by EdmUtils.
		return new EdmUtils(globals).getEdmProperty(cdsRequest.getLastTypedResource());
	}

	/**
	 * The return type of the operation the request calls, if it calls one.
	 */
	protected Optional<EdmReturnType> getEdmReturnType(CdsODataRequest cdsRequest) {
		UriResourcePartTyped resource = cdsRequest.getLastTypedResource();
		// Only actions and functions have a return type, e.g. an entity set request gives empty;
		// ofNullable also gives empty for an operation without a return type.
		if (resource.getKind() == UriResourceKind.action || resource.getKind() == UriResourceKind.function) {
			return Optional.ofNullable(new EdmUtils(globals).getEdmOperation(resource).getReturnType());
		}
		return Optional.empty();
	}

	protected boolean isValueRequestOnStreamProperty(CdsODataRequest cdsRequest) {
		UriResourcePartTyped lastTypedResource = cdsRequest.getLastTypedResource();
		// The counterpart of isGetStreamContext for Books(1)/cover/$value: the last segment is
		// $value and the typed segment before it is a stream property; the HTTP method is not
		// checked.
		return cdsRequest.getLastResource().getKind() == UriResourceKind.value
				&& lastTypedResource instanceof UriResourcePrimitiveProperty
				&& ((UriResourcePrimitiveProperty) lastTypedResource).getProperty().getType() instanceof EdmStream;
	}

	protected void setContentDispositionHeaderIfNotNull(ODataResponse odataResponse, String filename) {
		if (filename != null) {
			// The disposition is always attachment, e.g. a.pdf gives attachment; filename="a.pdf".
			odataResponse.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
		}
	}

}
