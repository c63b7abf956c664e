package com.sap.cds.adapter.odata.v4.utils;

import com.sap.cds.util.CdsTypeUtils;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.GregorianCalendar;
import java.util.UUID;

import org.apache.olingo.commons.api.edm.EdmEnumType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.edm.EdmTypeDefinition;
import org.apache.olingo.commons.api.edm.constants.EdmTypeKind;
import org.apache.olingo.commons.core.edm.primitivetype.EdmBinary;
import org.apache.olingo.commons.core.edm.primitivetype.EdmBoolean;
import org.apache.olingo.commons.core.edm.primitivetype.EdmByte;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDate;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDateTimeOffset;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDecimal;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDouble;
import org.apache.olingo.commons.core.edm.primitivetype.EdmGuid;
import org.apache.olingo.commons.core.edm.primitivetype.EdmInt16;
import org.apache.olingo.commons.core.edm.primitivetype.EdmInt32;
import org.apache.olingo.commons.core.edm.primitivetype.EdmInt64;
import org.apache.olingo.commons.core.edm.primitivetype.EdmSByte;
import org.apache.olingo.commons.core.edm.primitivetype.EdmSingle;
import org.apache.olingo.commons.core.edm.primitivetype.EdmString;
import org.apache.olingo.commons.core.edm.primitivetype.EdmTimeOfDay;

/**
 * Static conversions between OData values, as parsed or produced by Olingo, and the Java values
 * used on the CDS side.
 */
public class TypeConverterUtils {
  private TypeConverterUtils() {}

  /**
   * Converts a given string value to a primitive type based on the encoding of an OData path
   * parameter.
   *
   * <p>Strings are expected be delimited by quotation marks. Within a string, apostrophes (')
   * should be represented as double apostrophes ('')!
   *
   * <p>The conversion uses functions of the OLINGO library, e.g. {@link
   * org.apache.olingo.commons.core.edm.primitivetype.EdmDateTimeOffset#fromUriLiteral(String) }.
   *
   * @param type the type of the string value
   * @param value the object value in string format
   * @return the object value converted to the desired type
   */
  public static Object convertToType(EdmType type, String value) {

    if (value == null) return null;

    // Enum and type definition types are unwrapped to their underlying primitive type, so an enum
    // based on Int32 yields an Integer.
    EdmType theType;
    if (type.getKind() == EdmTypeKind.ENUM) {
      theType = ((EdmEnumType) type).getUnderlyingType();
    } else if (type.getKind() == EdmTypeKind.DEFINITION) {
      theType = ((EdmTypeDefinition) type).getUnderlyingType();
    } else {
      theType = type;
    }

    if (theType instanceof EdmPrimitiveType) {
      try {
        // This strips literal quotes and turns '' into '. If it fails, the raw string is parsed as
        // it stands, so unquoted input still reaches convertPrimitiveType.
        value = ((EdmPrimitiveType) theType).fromUriLiteral(value);
      } catch (EdmPrimitiveTypeException e) {
        // ignore attempt to parse URI literal - keep original value
      }
    }

    return convertPrimitiveType(theType, value);
  }

  private static Object convertPrimitiveType(EdmType type, String value) {
    Object typedValue;
    // Parse errors below are not caught, so input that does not fit the type (for example "abc"
    // for Int64) throws to the caller.
    if (type instanceof EdmDecimal) {
      typedValue = new BigDecimal(value);
    } else if (type instanceof EdmDouble) {
      typedValue = Double.parseDouble(value);
    } else if (type instanceof EdmSingle) {
      typedValue = Float.parseFloat(value);
    } else if (type instanceof EdmInt64) {
      typedValue = Long.parseLong(value);
    } else if (type instanceof EdmInt32 || type instanceof EdmInt16 || type instanceof EdmSByte || type instanceof EdmByte) {
      // Int16, SByte and Byte all become Integer, not Short or Byte.
      typedValue = Integer.parseInt(value);
    } else if (type instanceof EdmBinary) {
      // The value is not decoded. Its characters are encoded with the platform default charset.
      typedValue = value.getBytes(Charset.defaultCharset());
    } else if (type instanceof EdmString) {
      typedValue = value;
    } else if (type instanceof EdmTimeOfDay) {
      typedValue = LocalTime.parse(value);
    } else if (type instanceof EdmDate) {
      typedValue = LocalDate.parse(value);
    } else if (type instanceof EdmDateTimeOffset) {
      // The input must carry an offset. The result is an Instant, so "10:00+02:00" becomes 08:00
      // UTC and the offset is lost.
      typedValue = ZonedDateTime.parse(value).toInstant();
    } else if (type instanceof EdmBoolean) {
      // Never throws. Any text other than "true", in any case, gives false.
      typedValue = Boolean.parseBoolean(value);
    } else if (type instanceof EdmGuid) {
      typedValue = CdsTypeUtils.parseUuid(value);
    } else {
      typedValue = value;
    }
    return typedValue;
  }

  /**
   * Converts a value returned from the database based on the type of the OData property.
   *
   * <p>GUID values are converted to {@link UUID}; date and time values given as strings are
   * converted to their typed representation.
   *
   * @param type the type of the OData property
   * @param value the value returned from the database
   * @return the value to be set into entity definition or result rows
   */
  public static Object getValueBasedOnTypeOfResultSet(EdmType type, Object value) {
    if (value == null) {
      return null;
    }

    // Any value type is accepted through toString. Text that is not in UUID form throws
    // IllegalArgumentException.
    if (type instanceof EdmGuid) {
      value = UUID.fromString(value.toString());
    } else if (value instanceof String) {
      if (type instanceof EdmDateTimeOffset || type instanceof EdmDate
          || type instanceof EdmTimeOfDay) {
        value = convertToType(type, (String) value);
      }
    }

    return value;
  }

  /**
   * Converts a value from an OData request based on the type name of the OData property.
   *
   * @param typeName the type of OData property
   * @param value the value of OData property
   * @return the converted value, or the given value if no conversion applies
   */
  public static Object getValueBasedOnTypeOfRequestPayload(String typeName, Object value) {
    // A null or unlisted type name, or a value of an unexpected class, returns the value
    // unchanged.
    if (typeName != null) {
      switch (typeName) {
      case "Edm.Guid":
        if (value instanceof UUID) {
          value = value.toString();
        }
        break;

      case "Edm.DateTimeOffset":
        if (value instanceof Timestamp) {
          value = ((Timestamp)value).toInstant();
        }
        break;

      case "Edm.Date":
        if (value instanceof GregorianCalendar) {
          // The date is taken in the calendar's own time zone, not in UTC.
          value = ((GregorianCalendar) value).toZonedDateTime().toLocalDate();
        }
        break;

      case "Edm.TimeOfDay":
        if (value instanceof GregorianCalendar) {
          value = ((GregorianCalendar) value).toZonedDateTime().toLocalTime();
        }
        break;
      }
    }

    return value;
  }
}
