package com.sap.cds.adapter.odata.v4.processors.response;

import com.sap.cds.Result;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmKeyPropertyRef;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.core.Encoder;
import org.apache.olingo.commons.core.edm.primitivetype.AbstractGeospatialType;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDateTimeOffset;
import org.apache.olingo.commons.core.edm.primitivetype.EdmString;
import org.apache.olingo.commons.core.edm.primitivetype.EdmTimeOfDay;

/**
 * Helpers for turning CDS results into OData response data.
 */
public class ResultSetProcessor {

  /**
   * Serializes the map as an entity ID
   *
   * @param type the entity type the entity belongs to
   * @param row a map result
   * @return entity ID as a {@link String} object
   */
  public static String getEntityId(EdmEntityType type, Map<?, ?> row) {

    StringBuilder result = new StringBuilder();
    List<String> keyNames = type.getKeyPredicateNames();
    boolean first = true;

    for (String keyName : keyNames) {
      EdmKeyPropertyRef keyRef = type.getKeyPropertyRef(keyName);

      if (first) {
        result.append('(');
        first = false;
      } else {
        result.append(',');
      }
      // Key names are written only for composite keys. With ID=5 the result is "(5)"; with ID=1
      // and Name="a b" it is "(ID=1,Name='a%20b')".
      if (keyNames.size() > 1) {
        result.append(Encoder.encode(keyName)).append('=');
      }

      // strings, date/time and geospatial values are URL-encoded
      EdmType propertyType = keyRef.getProperty().getType();
      String keyValue;      
      if (propertyType instanceof EdmString || propertyType instanceof EdmDateTimeOffset
          || propertyType instanceof EdmTimeOfDay || propertyType instanceof AbstractGeospatialType) {
        // String.valueOf turns a missing or null key value into the text "null".
        keyValue = Encoder.encode(String.valueOf(row.get(keyName)));
      } else {
        keyValue = String.valueOf(row.get(keyName));
      }

      // Quotes are added after encoding, so they stay literal and only the string value itself is
      // encoded.
      if (propertyType instanceof EdmString) {
        result.append("'").append(keyValue).append("'");
      } else {
        result.append(keyValue);
      }
    }

    // A type with no key names yields an empty string, without parentheses.
    if (result.length() > 0) {
      result.append(')');
    }
    return result.toString();
  }

  /** Converts a CDS {@link Result} object to an int value counting all the entities in the result. */
  public static int toCount(Result result) {
    int count = 0;

    // Sums the "count" column over all rows. A row without a count fails with
    // MISSING_VALUE_FOR_COUNT.
    for (Map<?, ?> row : result.list()) {
      Object column =
          Optional.ofNullable(row.get("count"))
              .orElseThrow(
                  () ->
                      new ErrorStatusException(
                          CdsErrorStatuses.MISSING_VALUE_FOR_COUNT));
      // Values that are not integral text or that exceed the int range, such as "3.0", make
      // parseInt throw NumberFormatException.
      count += Integer.parseInt(column.toString());
    }
    return count;
  }
}
