package com.sap.cds.adapter.odata.v4.utils;

import com.sap.cds.adapter.odata.v4.CdsRequestGlobals;
import com.sap.cds.adapter.odata.v4.processors.request.CdsODataRequest;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.olingo.commons.api.edm.EdmEntityType;

/**
 * ETags of entities with an element annotated with @odata.etag: the value is the weak ETag of that
 * element's value, and If-Match / If-None-Match become a predicate on it.
 */
public class ETagHelper {

	private static final String IF_MATCH = "If-Match";
	private static final String IF_NONE_MATCH = "If-None-Match";

	private ETagHelper() {
	}

	/**
	 * @return the name of the first element annotated with @odata.etag: true, or null
	 */
	public static String getETagElementName(CdsStructuredType type) {
		return type.elements().filter(e -> Boolean.TRUE.equals(e.getAnnotationValue("odata.etag").orElse(null)))
				.map(CdsElement::getName).findFirst().orElse(null);
	}

	public static boolean hasETag(CdsEntity entity) {
		return getETagElementName(entity) != null;
	}

	public static boolean isETagHeaderInRequest(CdsODataRequest request) {
		return request.getHeader(IF_MATCH) != null || request.getHeader(IF_NONE_MATCH) != null;
	}

	/**
	 * @return true if the header lists "*"
	 */
	public static boolean hasStar(CdsODataRequest request, String header) {
		return parseHeader(request.getHeader(header)).contains("*");
	}

	/**
	 * The ETag of the row, e.g. W/"2024-01-01T10:00:00Z", or null when the entity has no ETag
	 * element or the row has no value for it.
	 */
	public static String getEtagValue(CdsRequestGlobals globals, EdmEntityType entityType, Map<String, Object> row) {
		CdsEntity entity = globals.getModel().findEntity(new EdmUtils(globals).getCdsEntityName(entityType)).orElse(null);
		String element = entity != null ? getETagElementName(entity) : null;
		Object value = element != null ? row.get(element) : null;
		return value != null ? "W/\"" + value + "\"" : null;
	}

	/**
	 * If-Match requires the ETag element to have one of the listed values, If-None-Match requires it
	 * to have none of them. A "*" matches any entity, so it adds no condition.
	 */
	public static CqnPredicate getETagPredicate(CdsODataRequest request, CdsEntity entity) {
		String element = getETagElementName(entity);
		CdsElement etagElement = entity.getElement(element);
		Predicate predicate = CQL.TRUE;

		List<String> ifMatch = parseHeader(request.getHeader(IF_MATCH));
		if (!ifMatch.isEmpty() && !ifMatch.contains("*")) {
			Predicate anyOf = CQL.FALSE;
			for (String etag : ifMatch) {
				anyOf = anyOf.or(CQL.get(element).eq(toValue(etagElement, etag)));
			}
			predicate = predicate.and(anyOf);
		}
		List<String> ifNoneMatch = parseHeader(request.getHeader(IF_NONE_MATCH));
		if (!ifNoneMatch.contains("*")) {
			for (String etag : ifNoneMatch) {
				predicate = predicate.and(CQL.get(element).ne(toValue(etagElement, etag)));
			}
		}
		return predicate;
	}

	/**
	 * Splits a header like W/"a", "b" into the bare values a and b.
	 */
	private static List<String> parseHeader(String header) {
		List<String> etags = new ArrayList<>();
		if (header != null) {
			for (String etag : header.split(",")) {
				etag = etag.trim();
				if (etag.startsWith("W/")) {
					etag = etag.substring(2);
				}
				if (etag.length() >= 2 && etag.startsWith("\"") && etag.endsWith("\"")) {
					etag = etag.substring(1, etag.length() - 1);
				}
				if (!etag.isEmpty()) {
					etags.add(etag);
				}
			}
		}
		return etags;
	}

	/**
	 * Turns the ETag text back into a value of the element's Java type, so that it compares with the
	 * stored value. Text that does not parse can match no row.
	 */
	private static Object toValue(CdsElement element, String etag) {
		if (!element.getType().isSimple()) {
			return etag;
		}
		Class<?> javaType = element.getType().as(CdsSimpleType.class).getType().javaType();
		try {
			if (javaType == Instant.class) {
				return Instant.parse(etag);
			} else if (javaType == Integer.class) {
				return Integer.valueOf(etag);
			} else if (javaType == Long.class) {
				return Long.valueOf(etag);
			} else if (javaType == Short.class) {
				return Short.valueOf(etag);
			} else if (javaType == BigDecimal.class) {
				return new BigDecimal(etag);
			} else if (javaType == Double.class) {
				return Double.valueOf(etag);
			} else if (javaType == LocalDate.class) {
				return LocalDate.parse(etag);
			} else if (javaType == LocalTime.class) {
				return LocalTime.parse(etag);
			} else if (javaType == Boolean.class) {
				return Boolean.valueOf(etag);
			}
		} catch (RuntimeException e) {
			return etag;
		}
		return etag;
	}

}
