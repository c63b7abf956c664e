// Stand-in for the service runtime, which cannot be had here: the built-in scalar types of CDS (cds.*), with their Java types.
package com.sap.cds.reflect;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;

public enum CdsBaseType {
	UUID("cds.UUID", String.class),
	BOOLEAN("cds.Boolean", Boolean.class),
	UINT8("cds.UInt8", Short.class),
	INT16("cds.Int16", Short.class),
	INT32("cds.Int32", Integer.class),
	INTEGER("cds.Integer", Integer.class),
	INT64("cds.Int64", Long.class),
	INTEGER64("cds.Integer64", Long.class),
	DECIMAL("cds.Decimal", BigDecimal.class),
	DECIMAL_FLOAT("cds.DecimalFloat", BigDecimal.class),
	DOUBLE("cds.Double", Double.class),
	DATE("cds.Date", LocalDate.class),
	TIME("cds.Time", LocalTime.class),
	DATETIME("cds.DateTime", Instant.class),
	TIMESTAMP("cds.Timestamp", Instant.class),
	STRING("cds.String", String.class),
	LARGE_STRING("cds.LargeString", String.class),
	BINARY("cds.Binary", byte[].class),
	LARGE_BINARY("cds.LargeBinary", byte[].class);

	private final String cdsName;
	private final Class<?> javaType;

	CdsBaseType(String cdsName, Class<?> javaType) {
		this.cdsName = cdsName;
		this.javaType = javaType;
	}

	/** @return the CSN name, e.g. "cds.String" */
	public String cdsName() {
		return cdsName;
	}

	/** @return the Java type values of this type have in rows */
	public Class<?> javaType() {
		return javaType;
	}

	/**
	 * @param cdsName a CSN type name, e.g. "cds.String"
	 * @return the base type, or null if the name is no built-in type
	 */
	public static CdsBaseType cdsType(String cdsName) {
		for (CdsBaseType type : values()) {
			if (type.cdsName.equals(cdsName)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * @return the Java type a value of this type is streamed as: Reader for text, InputStream for
	 *         binary data, else the plain Java type
	 */
	public static Class<?> cdsJavaMediaType(CdsBaseType type) {
		switch (type) {
		case STRING:
		case LARGE_STRING:
			return Reader.class;
		case BINARY:
		case LARGE_BINARY:
			return InputStream.class;
		default:
			return type.javaType;
		}
	}

}
