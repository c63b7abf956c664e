// Stand-in for the service runtime, which cannot be had here: converts, copies and compares the values kept in the in-memory tables.
package com.sap.cds.services.impl.persistence;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

final class Values {

	private Values() {
	}

	/** A deep copy of maps and lists; other values are kept (byte arrays are copied). */
	@SuppressWarnings("unchecked")
	static Object copy(Object value) {
		if (value instanceof Map<?, ?> map) {
			Map<String, Object> copy = new LinkedHashMap<>();
			map.forEach((k, v) -> copy.put((String) k, copy(v)));
			return copy;
		} else if (value instanceof Collection<?> list) {
			List<Object> copy = new ArrayList<>(list.size());
			list.forEach(v -> copy.add(copy(v)));
			return copy;
		} else if (value instanceof byte[] bytes) {
			return bytes.clone();
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> copyRow(Map<String, ?> row) {
		return (Map<String, Object>) copy(row);
	}

	/** The value converted to the Java type the element's type keeps in the tables. */
	static Object coerce(Object value, CdsType type) {
		if (value == null || type == null) {
			return value;
		}
		if (type.isSimple()) {
			return coerce(value, ((CdsSimpleType) type).getType());
		}
		if (type.isArrayed() && value instanceof Collection<?> items) {
			CdsType itemsType = type.as(CdsArrayedType.class).getItemsType();
			List<Object> list = new ArrayList<>(items.size());
			items.forEach(i -> list.add(coerce(i, itemsType)));
			return list;
		}
		if (type.isStructured() && value instanceof Map<?, ?> map) {
			CdsStructuredType struct = type.as(CdsStructuredType.class);
			Map<String, Object> result = new LinkedHashMap<>();
			map.forEach((k, v) -> {
				CdsElement element = struct.findElement((String) k).orElse(null);
				result.put((String) k, element == null ? copy(v) : coerce(v, element.getType()));
			});
			return result;
		}
		return copy(value);
	}

	static Object coerce(Object value, CdsBaseType baseType) {
		if (value == null || baseType == null) {
			return value;
		}
		switch (baseType) {
		case UUID:
		case STRING:
			return value instanceof byte[] b ? new String(b) : value.toString();
		case LARGE_STRING:
			return value instanceof Reader r ? read(r) : value.toString();
		case BOOLEAN:
			return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
		case UINT8:
		case INT16:
			return value instanceof Number n ? Short.valueOf(n.shortValue()) : Short.valueOf(value.toString().trim());
		case INT32:
		case INTEGER:
			return value instanceof Number n ? Integer.valueOf(n.intValue()) : Integer.valueOf(value.toString().trim());
		case INT64:
		case INTEGER64:
			return value instanceof Number n ? Long.valueOf(n.longValue()) : Long.valueOf(value.toString().trim());
		case DECIMAL:
		case DECIMAL_FLOAT:
			return toDecimal(value);
		case DOUBLE:
			return value instanceof Number n ? Double.valueOf(n.doubleValue()) : Double.valueOf(value.toString().trim());
		case DATE:
			return toDate(value);
		case TIME:
			return toTime(value);
		case DATETIME:
		case TIMESTAMP:
			return toInstant(value);
		case BINARY:
		case LARGE_BINARY:
			return toBytes(value);
		default:
			return value;
		}
	}

	private static String read(Reader reader) {
		try (Reader r = reader) {
			StringWriter w = new StringWriter();
			r.transferTo(w);
			return w.toString();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static byte[] toBytes(Object value) {
		if (value instanceof byte[] b) {
			return b.clone();
		} else if (value instanceof InputStream in) {
			try (InputStream i = in) {
				return i.readAllBytes();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		} else if (value instanceof ByteBuffer buffer) {
			byte[] b = new byte[buffer.remaining()];
			buffer.duplicate().get(b);
			return b;
		}
		return Base64.getDecoder().decode(value.toString().trim());
	}

	static BigDecimal toDecimal(Object value) {
		if (value instanceof BigDecimal d) {
			return d;
		} else if (value instanceof BigInteger i) {
			return new BigDecimal(i);
		} else if (value instanceof Integer || value instanceof Long || value instanceof Short
				|| value instanceof Byte) {
			return BigDecimal.valueOf(((Number) value).longValue());
		} else if (value instanceof Number n) {
			return new BigDecimal(n.toString());
		}
		return new BigDecimal(value.toString().trim());
	}

	static Instant toInstant(Object value) {
		if (value instanceof Instant i) {
			return i;
		} else if (value instanceof Timestamp t) {
			return t.toInstant();
		} else if (value instanceof Date d) {
			return d.toInstant();
		} else if (value instanceof Calendar c) {
			return c.toInstant();
		} else if (value instanceof OffsetDateTime o) {
			return o.toInstant();
		} else if (value instanceof ZonedDateTime z) {
			return z.toInstant();
		} else if (value instanceof LocalDateTime l) {
			return l.toInstant(ZoneOffset.UTC);
		} else if (value instanceof LocalDate d) {
			return d.atStartOfDay().toInstant(ZoneOffset.UTC);
		} else if (value instanceof Number n) {
			return Instant.ofEpochMilli(n.longValue());
		}
		String s = value.toString().trim();
		try {
			return OffsetDateTime.parse(s).toInstant();
		} catch (RuntimeException e) {
			try {
				return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC);
			} catch (RuntimeException e2) {
				return LocalDate.parse(s).atStartOfDay().toInstant(ZoneOffset.UTC);
			}
		}
	}

	static LocalDate toDate(Object value) {
		if (value instanceof LocalDate d) {
			return d;
		} else if (value instanceof java.sql.Date d) {
			return d.toLocalDate();
		} else if (value instanceof LocalDateTime l) {
			return l.toLocalDate();
		} else if (value instanceof String s && s.length() == 10) {
			return LocalDate.parse(s);
		}
		return toInstant(value).atOffset(ZoneOffset.UTC).toLocalDate();
	}

	static LocalTime toTime(Object value) {
		if (value instanceof LocalTime t) {
			return t;
		} else if (value instanceof java.sql.Time t) {
			return t.toLocalTime();
		} else if (value instanceof LocalDateTime l) {
			return l.toLocalTime();
		} else if (value instanceof Calendar c) {
			return LocalTime.of(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
		} else if (value instanceof String s && !s.contains("T") && !s.contains("-")) {
			return LocalTime.parse(s);
		}
		return toInstant(value).atOffset(ZoneOffset.UTC).toLocalTime();
	}

	/** Normalizes a value for comparison: numbers to BigDecimal, date-time values to Instant. */
	private static Object normalize(Object value) {
		if (value instanceof Number && !(value instanceof BigDecimal)) {
			return toDecimal(value);
		} else if (value instanceof UUID || value instanceof Character) {
			return value.toString();
		} else if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Time)
				|| value instanceof Calendar || value instanceof OffsetDateTime || value instanceof ZonedDateTime) {
			return toInstant(value);
		} else if (value instanceof java.sql.Date d) {
			return d.toLocalDate();
		} else if (value instanceof java.sql.Time t) {
			return t.toLocalTime();
		} else if (value instanceof LocalDateTime l) {
			return l.toInstant(ZoneOffset.UTC);
		}
		return value;
	}

	/** Brings two normalized values to a common type (a string is read as the type of the other side). */
	private static Object[] align(Object a, Object b) {
		a = normalize(a);
		b = normalize(b);
		if (a.getClass() == b.getClass()) {
			return new Object[] { a, b };
		}
		try {
			if (a instanceof String s) {
				return new Object[] { parseAs(s, b), b };
			} else if (b instanceof String s) {
				return new Object[] { a, parseAs(s, a) };
			} else if (a instanceof Instant && b instanceof LocalDate d) {
				return new Object[] { a, toInstant(d) };
			} else if (a instanceof LocalDate d && b instanceof Instant) {
				return new Object[] { toInstant(d), b };
			}
		} catch (RuntimeException e) {
			// not convertible: compared as strings below
		}
		return new Object[] { a.toString(), b.toString() };
	}

	private static Object parseAs(String s, Object like) {
		if (like instanceof BigDecimal) {
			return new BigDecimal(s.trim());
		} else if (like instanceof Instant) {
			return toInstant(s);
		} else if (like instanceof LocalDate) {
			return LocalDate.parse(s.trim());
		} else if (like instanceof LocalTime) {
			return LocalTime.parse(s.trim());
		} else if (like instanceof Boolean) {
			return Boolean.valueOf(s.trim());
		} else if (like instanceof byte[]) {
			return Base64.getDecoder().decode(s.trim());
		}
		return s;
	}

	/** Equality of two non-null values across their Java types (1 = 1.0, '2024-01-01' = a date). */
	static boolean equal(Object a, Object b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof Map || b instanceof Map || a instanceof Collection || b instanceof Collection) {
			return a.equals(b);
		}
		Object[] ab = align(a, b);
		if (ab[0] instanceof byte[] x && ab[1] instanceof byte[] y) {
			return Arrays.equals(x, y);
		}
		return compare(ab[0], ab[1]) == 0;
	}

	/** Orders two non-null values; values of different types are compared as strings. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compare(Object a, Object b) {
		Object[] ab = align(a, b);
		if (ab[0] instanceof byte[] x && ab[1] instanceof byte[] y) {
			return Arrays.compare(x, y);
		}
		if (ab[0] instanceof BigDecimal x && ab[1] instanceof BigDecimal y) {
			return x.compareTo(y);
		}
		if (ab[0] instanceof Comparable x && ab[0].getClass() == ab[1].getClass()) {
			return x.compareTo(ab[1]);
		}
		return ab[0].toString().compareTo(ab[1].toString());
	}

	/** A value as a result row shows it: large binaries as streams, the rest copied. */
	static Object output(Object value, CdsType type) {
		if (value instanceof byte[] b && type != null && type.isSimple()
				&& ((CdsSimpleType) type).getType() == CdsBaseType.LARGE_BINARY) {
			return new ByteArrayInputStream(b);
		}
		return copy(value);
	}

}
