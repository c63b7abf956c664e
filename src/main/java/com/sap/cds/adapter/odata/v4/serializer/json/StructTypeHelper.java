/*
 * Turns an OData v4 request and its Olingo EDM types into JSON serializers for single properties,
 * and prepares the $select path sets and derived entity types that serialization needs.
 * getPropertyInfo derives a property's name, type and collection flag from the request's last
 * typed URI segment. createPropertySerializer and createPrimitive then pick a serializer class
 * from the EDM primitive type and the IEEE754 option, while createPropertyMetaTypeSerializer
 * builds the matching type annotation or returns null. Every value serializer reads its value from
 * a row map through a fromProperty lambda, which returns the shared NOOP marker in place of null
 * when nulls are omitted.
 */
package com.sap.cds.adapter.odata.v4.serializer.json;

import com.sap.cds.adapter.odata.v4.processors.request.CdsODataRequest;
import com.sap.cds.adapter.odata.v4.serializer.json.api.Data2Json;
import com.sap.cds.adapter.odata.v4.serializer.json.api.PropertyInfo;
import com.sap.cds.adapter.odata.v4.serializer.json.options.CdsODataOptions;
import com.sap.cds.adapter.odata.v4.serializer.json.primitive.Boolean2Json;
import com.sap.cds.adapter.odata.v4.serializer.json.primitive.BooleanArray2Json;
import com.sap.cds.adapter.odata.v4.serializer.json.primitive.Decimal2Json;
import com.sap.cds.adapter.odata.v4.serializer.json.primitive.DecimalArray2Json;
import com.sap.cds.adapter.odata.v4.serializer.json.primitive.Number2Json;
import com.sap.cds.adapter.odata.v4.serializer.json.primitive.NumberArray2Json;
import com.sap.cds.adapter.odata.v4.serializer.json.primitive.Object2Json;
import com.sap.cds.adapter.odata.v4.serializer.json.primitive.ObjectArray2Json;
import com.sap.cds.adapter.odata.v4.serializer.json.primitive.Stream2Json;
import com.sap.cds.adapter.odata.v4.serializer.json.primitive.String2Json;
import com.sap.cds.adapter.odata.v4.serializer.json.primitive.StringArray2Json;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.olingo.commons.api.edm.EdmAction;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmFunction;
import org.apache.olingo.commons.api.edm.EdmStructuredType;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.constants.EdmTypeKind;
import org.apache.olingo.commons.core.edm.primitivetype.EdmBinary;
import org.apache.olingo.commons.core.edm.primitivetype.EdmBoolean;
import org.apache.olingo.commons.core.edm.primitivetype.EdmByte;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDecimal;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDouble;
import org.apache.olingo.commons.core.edm.primitivetype.EdmInt16;
import org.apache.olingo.commons.core.edm.primitivetype.EdmInt32;
import org.apache.olingo.commons.core.edm.primitivetype.EdmInt64;
import org.apache.olingo.commons.core.edm.primitivetype.EdmSByte;
import org.apache.olingo.commons.core.edm.primitivetype.EdmSingle;
import org.apache.olingo.commons.core.edm.primitivetype.EdmStream;
import org.apache.olingo.commons.core.edm.primitivetype.EdmString;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceAction;
import org.apache.olingo.server.api.uri.UriResourceComplexProperty;
import org.apache.olingo.server.api.uri.UriResourceFunction;
import org.apache.olingo.server.api.uri.UriResourcePrimitiveProperty;
import org.apache.olingo.server.api.uri.queryoption.SelectOption;
import org.apache.olingo.server.core.serializer.utils.ExpandSelectHelper;

/**
 * Helpers to access the properties of a {@code StructuredType}.
 */
public final class StructTypeHelper {
    /**
     * Marker value returned by property accessors instead of a {@code null} value, when null values are to be
     * omitted from the JSON output.
     */
    public static Object NOOP = new Object();

    // ------------------------------------------------------------
    // Properties
    // ------------------------------------------------------------

    /**
     * Extracts the structure of the selected paths given by a $select option
     * @param select the option to extract the structure from
     * @return the structure of the selected paths of the holder
     */
    public static Set<List<String>> getSelectedPaths(SelectOption select) {
        // A missing $select option yields null, which isPropertySelected and the reducing helpers
        // read as "everything selected".
        if (null == select) {
            return null;
        }
        // An option whose item list is null is treated exactly like a missing option.
        return select.getSelectItems() == null ? null : ExpandSelectHelper.getSelectedPaths(select.getSelectItems());
    }

    /**
     * Checks based on the given $select paths structure if a given property is selected.
     * @param selectedPaths the structure of the selected paths
     * @param property any property which selection should be checked
     * @return the selection decision to process the property
     */
    public static boolean isPropertySelected(Set<List<String>> selectedPaths, String property) {
        // Defaults to true so that, when no paths were computed, every property is written.
        boolean processProperty = true;
        if (null != selectedPaths) {
            processProperty = ExpandSelectHelper.isSelected(selectedPaths, property);
        }
        return processProperty;
    }

    /**
     * Calculates the $select paths structure of the given property within the $select paths structure.
     * @param selectedPaths the structure of the selected paths
     * @param toListName the property which should be focused
     * @return the reduced structure of the selected paths based on a given property
     */
    public static Set<List<String>> getReducedSelectedPaths(Set<List<String>> selectedPaths, String toListName) {
        // Keeps null flowing into nested levels, so a structure with no $select stays unrestricted
        // all the way down.
        if (null == selectedPaths) {
            return null;
        }
        return ExpandSelectHelper.getReducedSelectedPaths(selectedPaths, toListName) ;
    }

    /**
     * Calculates the $select paths structure of the given property within the $select paths structure given by a
     * $select option.
     * @param select the option which calculates the $select paths structure
     * @param toListName the property which should be focused
     * @return the reduced structure of the selected paths based on a given property
     */
    public static Set<List<String>> getSelectedPaths(SelectOption select, String toListName) {
        // Same null contract as the single-argument overload, but the paths are narrowed to those
        // below toListName.
        if (null == select) {
            return null;
        }
        return select.getSelectItems() == null ?
            null : ExpandSelectHelper.getSelectedPaths(select.getSelectItems(), toListName);
    }

    /**
     * Returns the information about the property inspecting the given {@link CdsODataRequest}
     * @param request the request which asks for the information
     * @return the property information
     */
    public static PropertyInfo getPropertyInfo(CdsODataRequest request) {
        // Only primitive, type definition and complex response types are accepted here; an entity
        // type, for example, is rejected with UNEXPECTED_EDM_TYPE before the URI is inspected.
        EdmType type = request.getResponseType();
        if (type.getKind() != EdmTypeKind.PRIMITIVE && type.getKind() != EdmTypeKind.DEFINITION
            && type.getKind() != EdmTypeKind.COMPLEX) {
            throw new ErrorStatusException(CdsErrorStatuses.UNEXPECTED_EDM_TYPE, type.getKind());
        }
        String propertyName;
        boolean collection;
        // The name and collection flag come from the last typed URI segment; for a path ending in
        // the primitive property title, the result is name "title" with collection false.
        UriResource resource = request.getLastTypedResource();
        switch (resource.getKind()) {
            case primitiveProperty:
                UriResourcePrimitiveProperty p = (UriResourcePrimitiveProperty) resource;
                propertyName = p.getProperty().getName();
                collection = p.isCollection();
                break;
            case complexProperty:
                UriResourceComplexProperty cp = (UriResourceComplexProperty) resource;
                propertyName = cp.getProperty().getName();
                collection = cp.isCollection();
                break;
            // For actions and functions the operation's own name becomes the property name, and
            // the collection flag comes from the declared return type rather than from the
            // segment.
            case action:
                EdmAction action = ((UriResourceAction) resource).getAction();
                propertyName = action.getName();
                collection = action.getReturnType().isCollection();
                break;
            case function:
                EdmFunction function = ((UriResourceFunction) resource).getFunction();
                propertyName = function.getName();
                collection = function.getReturnType().isCollection();
                break;
            // Any other segment kind, such as an entity set or navigation, fails with
            // UNEXPECTED_URI_RESOURCE.
            default:
                throw new ErrorStatusException(CdsErrorStatuses.UNEXPECTED_URI_RESOURCE, resource.getKind());
        }

        return PropertyInfo.create(propertyName, type, collection);
    }

    public static String2Json<Map<String, Object>> createPropertyMetaTypeSerializer(
        PropertyInfo property, CdsODataOptions opts) {
        // The annotation's JSON name is the property name followed by the type suffix taken from
        // the options' constants.
        final String typePropName = property.getName() + opts.getConstants().getType();

        EdmType type = property.getType();

        switch (type.getKind()) {
            case ENUM:
            case DEFINITION:
                // Enum and type definition annotations use the namespace-qualified name, wrapped
                // in "#Collection(...)" when the property is a collection.
                if (property.isCollection()) {
                    return String2Json.constant(typePropName, "#Collection(" + type.getFullQualifiedName().getFullQualifiedNameAsString() + ")");
                } else {
                    return String2Json.constant(typePropName, "#" + type.getFullQualifiedName().getFullQualifiedNameAsString());
                }
            case PRIMITIVE:
                if (property.isCollection()) {
                    // Primitive annotations use only the simple name, so an Edm.Int32 collection
                    // gives "#Collection(Int32)" and a single Int32 gives "#Int32".
                    return String2Json.constant(typePropName, "#Collection(" + type.getFullQualifiedName().getName() + ")");
                } else {
                    // A single Boolean, Double or String gets no annotation, and the method
                    // returns null, so callers must treat a null serializer as "write nothing".
                    if (type == EdmBoolean.getInstance() || type == EdmDouble.getInstance()
                        || type == EdmString.getInstance()) {
                        return null;
                    } else {
                        return String2Json.constant(typePropName, "#"+ type.getFullQualifiedName().getName());
                    }
                }
            case COMPLEX:
                // A complex collection is annotated with its qualified name; a single complex
                // value returns null and gets no annotation.
                if (property.isCollection()) {
                    return String2Json.constant(typePropName, "#Collection(" + type.getFullQualifiedName().getFullQualifiedNameAsString() + ")");
                } else {
                    return null;
                }
            default:
                // Any remaining kind, such as an entity type, fails with UNEXPECTED_PROPERTY_TYPE
                // and names the property.
                throw new ErrorStatusException(CdsErrorStatuses.UNEXPECTED_PROPERTY_TYPE,
                    type.getKind(), property.getName());
        }
    }

    public static EdmStructuredType resolveEntityType(ServiceMetadata metadata, EdmStructuredType entityType,
        String typeName) {

        // Nothing is resolved when no type name is given or it equals the expected type, so the
        // expected type is returned unchanged.
        if (typeName != null && !entityType.getFullQualifiedName().getFullQualifiedNameAsString().equals(typeName)) {

            // The requested name must denote an entity type in the service EDM; an unknown name
            // fails with UNEXPECTED_EDM_TYPE.
            EdmEntityType et = metadata.getEdm().getEntityType(new FullQualifiedName(typeName));
            if (et == null) {
                throw new ErrorStatusException(CdsErrorStatuses.UNEXPECTED_EDM_TYPE, typeName);
            } else {
                // Walks the base-type chain starting at the requested type's parent, so the
                // requested type is accepted only as a proper descendant; with Derived extending
                // Middle extending Base and Base expected, Middle does not match, then Base does,
                // and Derived is returned.
                EdmEntityType eType = et.getBaseType();
                while (eType != null) {
                    if (eType.getFullQualifiedName().equals(entityType.getFullQualifiedName())) {
                        entityType = et;
                        break;
                    }
                    eType = eType.getBaseType();
                }
                // The loop leaves eType non-null only when it breaks on a match, so null here
                // means the requested type does not derive from the expected one, and the error
                // names the expected base type.
                if (eType == null) {
                    throw new ErrorStatusException(CdsErrorStatuses.WRONG_BASE_EDM_TYPE,
                        entityType.getFullQualifiedName().getFullQualifiedNameAsString());
                }
            }
        }
        return entityType;
    }

    // ------------------------------------------------------------
    // JSON creation for property
    // ------------------------------------------------------------

    public static Data2Json<Map<String, Object>> createPropertySerializer(PropertyInfo property, CdsODataOptions opts) {
        EdmType edmType = property.getType();

        // Only primitive and type definition properties get a value serializer here; complex and
        // enum kinds fail with UNEXPECTED_EDM_TYPE.
        switch (edmType.getKind()) {
        case DEFINITION:
        case PRIMITIVE:
            return createPrimitive(property, opts);
        default:
           throw new ErrorStatusException(CdsErrorStatuses.UNEXPECTED_EDM_TYPE, edmType.getKind());
        }
    }

    public static Data2Json<Map<String, Object>> createPrimitive(PropertyInfo property, CdsODataOptions opts) {
        // The property name doubles as the JSON member name.
        return createPrimitive(property, property.getName(), opts);
    }

    public static Data2Json<Map<String, Object>> createPrimitive(PropertyInfo property) {
        // Passing null options disables IEEE754 handling, so Int64 and Decimal are written as
        // numbers.
        return createPrimitive(property, property.getName(), null);
    }

    public static Data2Json<Map<String, Object>> createPrimitive(PropertyInfo property, String typePropName, CdsODataOptions opts) {
        // IEEE754 mode is on only when options are present and request it.
        final boolean ieee = opts != null && opts.isIEEE754Compatible();
        final EdmType eType = property.getType();

        // The checks compare identity with Olingo's singleton primitive instances; a type
        // definition is not one of those singletons, so it falls through to the string branch.
        if (eType == EdmBoolean.getInstance()) {
            return boolSerializer(typePropName, property);
        } else if (eType == EdmByte.getInstance() || eType == EdmDouble.getInstance()
            || eType == EdmInt16.getInstance() || eType == EdmInt32.getInstance()
            || eType == EdmSByte.getInstance() || eType == EdmSingle.getInstance()
            || (eType == EdmInt64.getInstance() && !ieee)) {
            // Int64 is written as a JSON number only without IEEE754; in IEEE754 mode it reaches
            // the string branch, as Decimal does, so large values are written as strings rather
            // than JSON numbers.
            return numberSerializer(typePropName, property);
        } else if (eType == EdmDecimal.getInstance() && !ieee) {
            return decimalSerializer(typePropName, property);
        } else if (eType == EdmBinary.getInstance()) {
            // Binary values go through the generic object serializer.
            return objectSerializer(typePropName, property);
        } else if (eType == EdmStream.getInstance()) {
            // Streams get a single serializer and ignore the collection flag.
            return streamSerializer(typePropName, property);
        } else {
            // Everything not matched above ends here, including dates, GUIDs, Int64 and Decimal in
            // IEEE754 mode, and type definitions.
            return stringSerializer(typePropName, property);
        }
    }

    private static Data2Json<Map<String, Object>> stringSerializer(String name, PropertyInfo property) {
        if (property.isCollection()) {
            return StringArray2Json.val(name, fromProperty(property));
        } else {
            return String2Json.val(name, fromProperty(property));
        }
    }

    private static Data2Json<Map<String, Object>> boolSerializer(String name, PropertyInfo property) {
        if (property.isCollection()) {
            return BooleanArray2Json.val(name, fromProperty(property));
        } else {
            return Boolean2Json.val(name, fromProperty(property));
        }
    }

    private static Data2Json<Map<String, Object>> numberSerializer(String name, PropertyInfo property) {
        if (property.isCollection()) {
            return NumberArray2Json.val(name, fromProperty(property));
        } else {
            return Number2Json.val(name, fromProperty(property));
        }
    }

    private static Data2Json<Map<String, Object>> decimalSerializer(String name, PropertyInfo property) {
        if (property.isCollection()) {
            return DecimalArray2Json.val(name, fromProperty(property));
        } else {
            return Decimal2Json.val(name, fromProperty(property));
        }
    }

    private static Data2Json<Map<String, Object>> objectSerializer(String name, PropertyInfo property) {
        if (property.isCollection()) {
            return ObjectArray2Json.val(name, fromProperty(property));
        } else {
            return Object2Json.val(name, fromProperty(property));
        }
    }

    private static Data2Json<Map<String, Object>> streamSerializer(String name, PropertyInfo property) {
        return Stream2Json.val(name, fromProperty(property));
    }

    /**
     * Binds the accessor to the property's own name and omit-nulls setting.
     */
    private static <T> Function<Map<String, Object>, T> fromProperty(PropertyInfo property) {
        return fromProperty(property.getName(), property.isOmitNulls());
    }

    /**
     * Creates a function that allows to access the property.
     * @param <T> the expected property type
     * @param name the name of the property which is requested
     * @param omitNulls defines if it is allowed to omit null values in general or not
     * @return the function that allows to access the property
     */
    public static <T> Function<Map<String, Object>, T> fromProperty(String name, boolean omitNulls) {
        // The lambda captures only the name and flag and reads the value from each row map on
        // every call.
        return (data) -> {
            Object val = data.get(name);
            // A missing key and an explicit null both come back as null from get, and with
            // omitNulls both become NOOP, so serializers must test identity with NOOP before using
            // the value.
            if (omitNulls && null == val) {
                // The cast is unchecked and only erased, so returning NOOP as T succeeds here; a
                // caller that assigns it to a concrete T without checking gets a
                // ClassCastException.
                return (T) NOOP;
            }
            // Without omitNulls a null value is passed through as null, and any type mismatch
            // surfaces only where the caller uses the value.
            return (T) val;
        };
    }

}
