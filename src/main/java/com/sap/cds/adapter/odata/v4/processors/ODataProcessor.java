/*
 * Turns the results of CDS requests into OData v4 responses for entities, entity collections,
 * complex values, primitive values and raw primitive values. Each process method passes a callback
 * to the inherited processRequest. The callback converts the CDS result into Olingo data objects
 * through the shared ResultSetProcessor, builds a context URL and serializer options, serializes,
 * and hands the content stream to setODataResponse. An explicit $expand is used when given;
 * otherwise the expand tree built while converting the result is used. Stream reads of a single
 * primitive open a change set context before processRequest runs and wrap the raw value in a
 * ChangeSetContextAwareInputStream together with that context.
 */
package com.sap.cds.adapter.odata.v4.processors;

import com.sap.cds.adapter.odata.v4.CdsRequestGlobals;
import com.sap.cds.adapter.odata.v4.processors.response.ResultSetProcessor;
import com.sap.cds.adapter.odata.v4.query.NextLinkInfo;
import com.sap.cds.adapter.odata.v4.utils.ChangeSetContextAwareInputStream;
import com.sap.cds.adapter.odata.v4.utils.ODataUtils;
import com.sap.cds.services.changeset.ChangeSetContextSPI;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.StringUtils;

import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.Charset;

import org.apache.commons.io.input.ReaderInputStream;
import org.apache.olingo.commons.api.data.ContextURL;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.edm.EdmComplexType;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpMethod;
import org.apache.olingo.commons.core.edm.primitivetype.EdmStream;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.prefer.Preferences;
import org.apache.olingo.server.api.serializer.ComplexSerializerOptions;
import org.apache.olingo.server.api.serializer.EdmAssistedSerializerOptions;
import org.apache.olingo.server.api.serializer.EntityCollectionSerializerOptions;
import org.apache.olingo.server.api.serializer.EntitySerializerOptions;
import org.apache.olingo.server.api.serializer.PrimitiveSerializerOptions;
import org.apache.olingo.server.api.serializer.PrimitiveValueSerializerOptions;
import org.apache.olingo.server.api.serializer.SerializerException;
import org.apache.olingo.server.api.serializer.SerializerResult;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceKind;
import org.apache.olingo.server.api.uri.UriResourceNavigation;
import org.apache.olingo.server.api.uri.UriResourcePartTyped;
import org.apache.olingo.server.api.uri.queryoption.ExpandOption;
import org.apache.olingo.server.core.deserializer.helper.ExpandTreeBuilder;
import org.apache.olingo.server.core.deserializer.helper.ExpandTreeBuilderImpl;

public class ODataProcessor extends AbstractODataProcessor {

	/**
	 * Created once in the constructor from the same globals; every process method uses it to
	 * convert the CDS result into an Entity, EntityCollection or Property.
	 */
	private final ResultSetProcessor resultSetProcessor;

	public ODataProcessor(CdsRequestGlobals globals) {
		super(globals);
		this.resultSetProcessor = new ResultSetProcessor(globals);
	}

	@Override
	public void processEntity(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat) {

		processRequest(odataRequest, odataResponse, uriInfo, requestFormat, (cdsRequest, cdsResponse) -> {
			// toEntity fills this builder while converting, and build() is only called when the
			// URI carries no $expand of its own.
			ExpandTreeBuilder expandBuilder = ExpandTreeBuilderImpl.create();

			Entity entity = resultSetProcessor.toEntity(cdsRequest, cdsResponse.getResult(), expandBuilder);

			// without an explicit $expand, use the expand tree built from the result
			ExpandOption expand = uriInfo.getExpandOption() != null ? uriInfo.getExpandOption() : expandBuilder.build();

			// Location and OData-EntityID headers are set only for non-GET requests that yield an
			// entity and whose last URI segment is the entity resource itself, as when a POST
			// creates an entity.
			if (entity != null && odataRequest.getMethod() != HttpMethod.GET
					&& cdsRequest.getLastResource() == cdsRequest.getLastEntityResource(true)) {
				String location = odataRequest.getRawBaseUri() + odataRequest.getRawODataPath();
				UriResource lastResource = cdsRequest.getLastResource();
				// A path not ending in ")" addresses a collection: an entity set or a
				// collection-valued navigation. The new entity's key predicate is then appended,
				// so ".../Books" becomes ".../Books(" + predicate + ")". A path already ending in
				// a key is used as it is.
				if (!location.endsWith(")") && (lastResource.getKind() == UriResourceKind.entitySet
						|| lastResource.getKind() == UriResourceKind.navigationProperty
								&& ((UriResourceNavigation) lastResource).getProperty().isCollection())) {
					try {
						String keyPredicate = globals.getOData().createUriHelper().buildKeyPredicate(
								(EdmEntityType) cdsRequest.getResponseType(), entity);
						// If the predicate is empty, the location stays the collection URL.
						if (!StringUtils.isEmpty(keyPredicate)) {
							location += "(" + keyPredicate + ")";
						}
					} catch (SerializerException se) {
						throw new ErrorStatusException(CdsErrorStatuses.RESPONSE_SERIALIZATION_FAILED, se);
					}
				}
				// Both headers carry the same URL.
				odataResponse.setHeader("Location", location);
				odataResponse.setHeader("OData-EntityID", location);
			}

			SerializerResult serializerResult = null;
			if (entity != null) {
				// The ETag header is set whenever the entity has one, even when no body is written
				// below.
				String etag = entity.getETag();
				if (etag != null) {
					odataResponse.setHeader("ETag", etag);
				}
				// A body is written only for statuses below 204, such as 200 or 201, and only when
				// the client did not ask for return=minimal. A 204 response still gets the headers
				// set above.
				if (cdsResponse.getStatusCode() < 204
						&& cdsRequest.getReturnPreference() != Preferences.Return.MINIMAL) {

					// The check is given only the explicit $expand option, not the tree derived
					// from the result.
					checkCountOptionsOnExpand(entity, uriInfo.getExpandOption());

					// false requests a context URL for a single entity, not a collection.
					ContextURL contextUrl = getContextUrl(cdsRequest, false, uriInfo.getSelectOption(), expand);

					EntitySerializerOptions options = EntitySerializerOptions.with().contextURL(contextUrl)
							.select(uriInfo.getSelectOption()).expand(expand).build();

					try {
						serializerResult = createSerializer(odataRequest, responseFormat).entity(
								globals.getServiceMetadata(), (EdmEntityType) cdsRequest.getResponseType(), entity,
								options);
					} catch (SerializerException se) {
						throw new ErrorStatusException(CdsErrorStatuses.RESPONSE_SERIALIZATION_FAILED, se);
					}
				}
			}

			// Content stays null when no body was serialized, and setODataResponse receives that
			// null.
			InputStream content = serializerResult != null ? serializerResult.getContent() : null;
			setODataResponse(cdsRequest, cdsResponse, odataResponse, content, responseFormat);
		});

	}

	@Override
	public void processEntities(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat) {

		processRequest(odataRequest, odataResponse, uriInfo, requestFormat, (cdsRequest, cdsResponse) -> {
			ExpandTreeBuilder expandBuilder = ExpandTreeBuilderImpl.create();

			EntityCollection entityCollection = resultSetProcessor.toEntityCollection(cdsRequest, cdsResponse.getResult(),
					expandBuilder);

			// without an explicit $expand, use the expand tree built from the result
			ExpandOption expand = uriInfo.getExpandOption() != null ? uriInfo.getExpandOption() : expandBuilder.build();

			// Each entity in the collection is checked against the explicit $expand only.
			entityCollection.forEach(entity -> checkCountOptionsOnExpand(entity, uriInfo.getExpandOption()));

			NextLinkInfo nextLinkInfo = cdsResponse.getNextLinkInfo();
			// A next link is added only when the CDS response supplies NextLinkInfo; the URI is
			// built from the incoming request.
			if (nextLinkInfo != null) {
				URI nextLink = nextLinkInfo.getNextLink(odataRequest);
				entityCollection.setNext(nextLink);
			}

			// Sets the inline count on the collection from the CDS result.
			setInlineCount(uriInfo, cdsResponse.getResult(), entityCollection);

			SerializerResult serializerResult;
			try {
				ContextURL contextUrl = getContextUrl(cdsRequest, true, uriInfo.getSelectOption(), expand);

				// With $apply, an EDM-assisted serializer gets only the context URL; select,
				// expand and count options are not passed to it.
				if (uriInfo.getApplyOption() != null) {
					EdmAssistedSerializerOptions optionsForApply = EdmAssistedSerializerOptions.with()
							.contextURL(contextUrl).build();

					serializerResult = createSerializerForApply(odataRequest, responseFormat).entityCollection(
							globals.getServiceMetadata(), (EdmEntityType) cdsRequest.getResponseType(),
							entityCollection, optionsForApply);
				} else {
					EntityCollectionSerializerOptions options = EntityCollectionSerializerOptions.with()
							.contextURL(contextUrl).select(uriInfo.getSelectOption()).expand(expand)
							.count(uriInfo.getCountOption()).build();

					serializerResult = createSerializer(odataRequest, responseFormat).entityCollection(
							globals.getServiceMetadata(), (EdmEntityType) cdsRequest.getResponseType(),
							entityCollection, options);
				}
			} catch (SerializerException se) {
				throw new ErrorStatusException(CdsErrorStatuses.RESPONSE_SERIALIZATION_FAILED, se);
			}

			// Unlike the single-entity case, the collection is serialized regardless of status
			// code or return preference, so the content passed here is never null.
			setODataResponse(cdsRequest, cdsResponse, odataResponse, serializerResult.getContent(), responseFormat);
		});
	}

	@Override
	public void processSingleComplex(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat) {

		processRequest(odataRequest, odataResponse, uriInfo, requestFormat, (cdsRequest, cdsResponse) -> {
			ExpandTreeBuilder expandBuilder = ExpandTreeBuilderImpl.create();

			Property complexProperty = resultSetProcessor.toComplex(cdsRequest, cdsResponse.getResult(), expandBuilder);

			// without an explicit $expand, use the expand tree built from the result
			ExpandOption expand = uriInfo.getExpandOption() != null ? uriInfo.getExpandOption() : expandBuilder.build();

			SerializerResult serializerResult = null;
			// Only return=minimal suppresses the body here; unlike processEntity, the status code
			// is not checked.
			if (cdsRequest.getReturnPreference() != Preferences.Return.MINIMAL) {
				// false marks a single complex value in the context URL.
				ContextURL contextURL = getContextUrl(cdsRequest, false, uriInfo.getSelectOption(), expand);

				ComplexSerializerOptions options = ComplexSerializerOptions.with().contextURL(contextURL)
						.select(uriInfo.getSelectOption()).expand(expand).build();

				try {
					serializerResult = createSerializer(odataRequest, responseFormat).complex(globals.getServiceMetadata(),
							(EdmComplexType) cdsRequest.getResponseType(), complexProperty, options);
				} catch (SerializerException se) {
					throw new ErrorStatusException(CdsErrorStatuses.RESPONSE_SERIALIZATION_FAILED, se);
				}

			}
			InputStream content = serializerResult != null ? serializerResult.getContent() : null;
			setODataResponse(cdsRequest, cdsResponse, odataResponse, content, responseFormat);
		});
	}

	@Override
	public void processCollectionComplex(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat) {

		processRequest(odataRequest, odataResponse, uriInfo, requestFormat, (cdsRequest, cdsResponse) -> {
			ExpandTreeBuilder expandBuilder = ExpandTreeBuilderImpl.create();

			Property complexProperty = resultSetProcessor.toComplexCollection(cdsRequest, cdsResponse.getResult(),
					expandBuilder);
			// without an explicit $expand, use the expand tree built from the result
			ExpandOption expand = uriInfo.getExpandOption() != null ? uriInfo.getExpandOption() : expandBuilder.build();

			SerializerResult serializerResult = null;
			if (cdsRequest.getReturnPreference() != Preferences.Return.MINIMAL) {
				// true marks a collection in the context URL, matching the complexCollection
				// serializer call below.
				ContextURL contextURL = getContextUrl(cdsRequest, true, uriInfo.getSelectOption(), expand);

				ComplexSerializerOptions options = ComplexSerializerOptions.with().contextURL(contextURL)
						.select(uriInfo.getSelectOption()).expand(expand).build();

				try {
					serializerResult = createSerializer(odataRequest, responseFormat).complexCollection(
							globals.getServiceMetadata(), (EdmComplexType) cdsRequest.getResponseType(), complexProperty,
							options);
				} catch (SerializerException se) {
					throw new ErrorStatusException(CdsErrorStatuses.RESPONSE_SERIALIZATION_FAILED, se);
				}

			}
			InputStream content = serializerResult != null ? serializerResult.getContent() : null;
			setODataResponse(cdsRequest, cdsResponse, odataResponse, content, responseFormat);
		});
	}

	@Override
	public void processSinglePrimitive(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat) {

		// Non-null only for a stream read, and the raw value then bypasses the serializer.
		final ChangeSetContextSPI changeSetContext;
		// The context is opened before processRequest runs, and the tracker is set to true, so the
		// change set is already open while the CDS request executes.
		if (isGetStreamContext(odataRequest, uriInfo, requestFormat)) {
			changeSetContext = ChangeSetContextSPI.open();
			globals.getUnclosedChangeSetTracker().set(true);
		} else {
			changeSetContext = null;
		}
		processRequest(odataRequest, odataResponse, uriInfo, requestFormat, (cdsRequest, cdsResponse) -> {

			SerializerResult serializerResult = null;

			Property property = resultSetProcessor.toPrimitive(cdsRequest, cdsResponse.getResult());

			// Stream-typed properties are never run through the primitive serializer; their value
			// is returned raw through the branch further down.
			boolean isStream = cdsRequest.getLastTypedResource().getType() instanceof EdmStream;

			if (cdsRequest.getReturnPreference() != Preferences.Return.MINIMAL && !isStream) {
				ContextURL contextURL = getContextUrl(cdsRequest, false, null, null);

				// The builder holds the context URL first. Facets come from the EDM property when
				// known; otherwise precision and scale come from the operation's return type, if
				// there is one.
				PrimitiveSerializerOptions.Builder builder = PrimitiveSerializerOptions.with().contextURL(contextURL);
				// When the EDM property is known, its facets are used for serialization (for
				// example precision and scale); an operation result takes those of its return type.
				getEdmProperty(cdsRequest).ifPresentOrElse(edmProp -> builder.facetsFrom(edmProp), () -> getEdmReturnType(cdsRequest)
						.ifPresent(returnType -> builder.precision(returnType.getPrecision()).scale(returnType.getScale())));

				PrimitiveSerializerOptions options = builder.build();

				try {
					serializerResult = createSerializer(odataRequest, responseFormat).primitive(
							globals.getServiceMetadata(), (EdmPrimitiveType) cdsRequest.getResponseType(), property,
							options);
				} catch (SerializerException se) {
					throw new ErrorStatusException(CdsErrorStatuses.RESPONSE_SERIALIZATION_FAILED, se);
				}

			}
			// A non-empty content type on the CDS response replaces the negotiated format. For
			// example, a handler reporting "image/png" makes that the response content type and
			// the charset source below.
			ContentType responseFormatToUse = responseFormat;
			if (!StringUtils.isEmpty(cdsResponse.getContentType())) {
				responseFormatToUse = ContentType.create(cdsResponse.getContentType());
			}
			final InputStream is;
			// The raw value is streamed only when a change set context was opened and the value is
			// non-null. Otherwise the serialized content is used, which is null for return=minimal
			// or for a stream property without an open context.
			if (changeSetContext != null && property.getValue() != null) {
				final InputStream stream;
				// A Reader value is converted to bytes using the charset taken from the effective
				// response content type, not the originally negotiated one.
				if (property.getValue() instanceof Reader) {
					Charset charset = ODataUtils.getCharset(responseFormatToUse);
					stream = new ReaderInputStream((Reader) property.getValue(), charset);
				} else {
					stream = (InputStream) property.getValue();
				}
				is = new ChangeSetContextAwareInputStream(stream, changeSetContext, globals.getUnclosedChangeSetTracker());
			} else {
				is = serializerResult != null ? serializerResult.getContent() : null;
			}
			// Passes the filename reported by the CDS response for the Content-Disposition header.
			setContentDispositionHeaderIfNotNull(odataResponse, cdsResponse.getContentDispositionFilename());
			// The effective content type, which may be the one set by the CDS response, is passed
			// here instead of responseFormat.
			setODataResponse(cdsRequest, cdsResponse, odataResponse, is, responseFormatToUse);
		});
	}

	@Override
	public void processSinglePrimitiveValue(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat) {

		processRequest(odataRequest, odataResponse, uriInfo, requestFormat, (cdsRequest, cdsResponse) -> {
			// $value on a stream property is rejected before any conversion, with
			// VALUE_ACCESS_NOT_ALLOWED naming the offending segment.
			if (isValueRequestOnStreamProperty(cdsRequest)) {
				UriResourcePartTyped lastTypedResource = cdsRequest.getLastTypedResource();
				throw new ErrorStatusException(CdsErrorStatuses.VALUE_ACCESS_NOT_ALLOWED,
						lastTypedResource.getSegmentValue());
			}
			Property property = resultSetProcessor.toPrimitive(cdsRequest, cdsResponse.getResult());

			Object value = property.getValue();

			InputStream content = null;
			// A null value or return=minimal leaves content null, so no raw value is written.
			if (value != null && cdsRequest.getReturnPreference() != Preferences.Return.MINIMAL) {

				// Facets are applied only when an EDM property is found; unlike
				// processSinglePrimitive, there is no fallback to an operation return type.
				PrimitiveValueSerializerOptions.Builder builder = PrimitiveValueSerializerOptions.with();
				getEdmProperty(cdsRequest).ifPresent(edmProp -> builder.facetsFrom(edmProp));

				PrimitiveValueSerializerOptions options = builder.build();

				try {
					// The fixed-format serializer writes the bare value rather than an OData JSON
					// document, and it returns the InputStream directly.
					content = globals.getOData().createFixedFormatSerializer().primitiveValue(
							(EdmPrimitiveType) cdsRequest.getResponseType(), value, options);
				} catch (SerializerException se) {
					throw new ErrorStatusException(CdsErrorStatuses.RESPONSE_SERIALIZATION_FAILED, se);
				}
			}

			// The negotiated responseFormat is used as it is; a content type from the CDS response
			// is not applied on this path.
			setODataResponse(cdsRequest, cdsResponse, odataResponse, content, responseFormat);
		});

	}

	@Override
	public void processCollectionPrimitive(ODataRequest odataRequest, ODataResponse odataResponse, UriInfo uriInfo,
			ContentType requestFormat, ContentType responseFormat) {

		processRequest(odataRequest, odataResponse, uriInfo, requestFormat, (cdsRequest, cdsResponse) -> {

			Property property = resultSetProcessor.toPrimitiveCollection(cdsRequest, cdsResponse.getResult());

			SerializerResult serializerResult = null;

			if (cdsRequest.getReturnPreference() != Preferences.Return.MINIMAL) {
				// true marks a collection; select and expand are passed as null because primitive
				// collections have neither.
				ContextURL contextURL = getContextUrl(cdsRequest, true, null, null);

				// Only the context URL is set; no facets are applied to collection items.
				PrimitiveSerializerOptions options = PrimitiveSerializerOptions.with().contextURL(contextURL).build();

				try {
					serializerResult = createSerializer(odataRequest, responseFormat).primitiveCollection(
							globals.getServiceMetadata(), (EdmPrimitiveType) cdsRequest.getResponseType(), property,
							options);
				} catch (SerializerException se) {
					throw new ErrorStatusException(CdsErrorStatuses.RESPONSE_SERIALIZATION_FAILED, se);
				}

			}
			InputStream content = serializerResult != null ? serializerResult.getContent() : null;
			setODataResponse(cdsRequest, cdsResponse, odataResponse, content, responseFormat);
		});
	}


}
