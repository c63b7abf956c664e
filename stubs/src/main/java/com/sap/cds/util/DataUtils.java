// Stand-in for the service runtime, which cannot be had here: reads and writes dotted paths of nested data maps, and gives the default values of elements.
package com.sap.cds.util;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import com.sap.cds.SessionContext;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsType;

public class DataUtils {

	private final Supplier<SessionContext> session;
	private final int timestampPrecision;

	private DataUtils(Supplier<SessionContext> session, int timestampPrecision) {
		this.session = session;
		this.timestampPrecision = timestampPrecision;
	}

	/**
	 * @param session gives the user and "now" for defaults such as $now and $user
	 * @param timestampPrecision the fractional digits of seconds kept in generated timestamps
	 */
	public static DataUtils create(Supplier<SessionContext> session, int timestampPrecision) {
		return new DataUtils(session, timestampPrecision);
	}

	/** The value at the dotted path ("dimensions.height"); the default when the path is not there. */
	@SuppressWarnings("unchecked")
	public static <T> T getOrDefault(Map<String, ?> data, String path, T defaultValue) {
		Object current = data;
		for (String segment : path.split("\\.")) {
			if (!(current instanceof Map<?, ?> map) || !map.containsKey(segment)) {
				return defaultValue;
			}
			current = map.get(segment);
		}
		return (T) current;
	}

	public static boolean containsKey(Map<String, ?> data, String path) {
		return containsKey(data, path, false);
	}

	/**
	 * @param nullOnPathContains when true, a null structure on the way (e.g. "dimensions": null
	 *        for "dimensions.height") counts as containing the path, since its value is set
	 */
	public static boolean containsKey(Map<String, ?> data, String path, boolean nullOnPathContains) {
		Object current = data;
		String[] segments = path.split("\\.");
		for (int i = 0; i < segments.length; i++) {
			if (current == null && nullOnPathContains) {
				return true;
			}
			if (!(current instanceof Map<?, ?> map) || !map.containsKey(segments[i])) {
				return false;
			}
			current = map.get(segments[i]);
		}
		return true;
	}

	/** Puts the value at the dotted path, creating the maps on the way. */
	@SuppressWarnings("unchecked")
	public static void putPath(Map<String, Object> data, String path, Object value) {
		String[] segments = path.split("\\.");
		Map<String, Object> current = data;
		for (int i = 0; i < segments.length - 1; i++) {
			Object next = current.get(segments[i]);
			if (!(next instanceof Map)) {
				next = new LinkedHashMap<String, Object>();
				current.put(segments[i], next);
			}
			current = (Map<String, Object>) next;
		}
		current.put(segments[segments.length - 1], value);
	}

	/** Whether the element (or its type) declares a default value. */
	public static boolean hasDefaultValue(CdsElement element, CdsType type) {
		return element != null && element.defaultValue().isPresent();
	}

	/** The element's default value in its Java type; $now and $user come from the session. */
	public Object defaultValue(CdsElement element) {
		Optional<Object> value = element.defaultValue();
		if (value.isEmpty()) {
			return null;
		}
		Object v = value.get();
		if (v instanceof Map<?, ?> expression) {
			v = expression.containsKey("ref") ? "$" + String.valueOf(expression.get("ref")).replaceAll("[\\[\\]$]", "")
					: expression.get("=");
		}
		if ("$now".equals(v)) {
			Instant now = session.get().getNow();
			return element.getType().isSimple() ? convertNow(now, (CdsSimpleType) element.getType()) : now;
		}
		if ("$user".equals(v) || "$user.id".equals(v)) {
			return session.get().getUserName();
		}
		return element.getType().isSimple() ? convert(v, (CdsSimpleType) element.getType()) : v;
	}

	private Object convertNow(Instant now, CdsSimpleType type) {
		Class<?> javaType = type.getType().javaType();
		if (javaType == LocalDate.class) {
			return LocalDate.ofInstant(now, ZoneOffset.UTC);
		}
		if (javaType == LocalTime.class) {
			return LocalTime.ofInstant(now, ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
		}
		int digits = Math.max(0, Math.min(9, timestampPrecision));
		long unit = (long) Math.pow(10, 9 - digits);
		return now.minusNanos(now.getNano() % unit);
	}

	private static Object convert(Object value, CdsSimpleType type) {
		Class<?> javaType = type.getType().javaType();
		if (value == null || javaType.isInstance(value)) {
			return value;
		}
		String text = String.valueOf(value);
		if (javaType == Integer.class) {
			return new BigDecimal(text).intValue();
		}
		if (javaType == Long.class) {
			return new BigDecimal(text).longValue();
		}
		if (javaType == Double.class) {
			return Double.valueOf(text);
		}
		if (javaType == BigDecimal.class) {
			return new BigDecimal(text);
		}
		if (javaType == Boolean.class) {
			return Boolean.valueOf(text);
		}
		if (javaType == LocalDate.class) {
			return LocalDate.parse(text);
		}
		if (javaType == LocalTime.class) {
			return LocalTime.parse(text);
		}
		if (javaType == Instant.class) {
			return Instant.parse(text);
		}
		if (javaType == String.class) {
			return text;
		}
		return value;
	}

}
