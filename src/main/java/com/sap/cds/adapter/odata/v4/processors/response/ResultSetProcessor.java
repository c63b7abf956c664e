/*
 * Converts CDS query results, given as lists of row maps, into Olingo Entity, EntityCollection and
 * Property objects that a serializer can write. The public entry points read the expected EDM type
 * from the request. Entity rows go through consumeEntityNode, which sets the type, ID and ETag,
 * then the declared properties, then one link per navigation property. Nested rows under a
 * navigation recurse through createLink back into consumeEntityNode, and each recursion passes a
 * child expand builder one level down. Complex values recurse through readComplexValue and
 * consumePropertyNode. The only instance state is globals and edmUtils, both fixed in the
 * constructor.
 */
package com.sap.cds.adapter.odata.v4.processors.response;

import com.sap.cds.Result;
import com.sap.cds.adapter.odata.v4.CdsRequestGlobals;
import com.sap.cds.adapter.odata.v4.processors.request.CdsODataRequest;
import com.sap.cds.adapter.odata.v4.utils.ETagHelper;
import com.sap.cds.adapter.odata.v4.utils.EdmUtils;
import com.sap.cds.adapter.odata.v4.utils.TypeConverterUtils;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.olingo.commons.api.Constants;
import org.apache.olingo.commons.api.data.ComplexValue;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Link;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.commons.api.edm.EdmBindingTarget;
import org.apache.olingo.commons.api.edm.EdmComplexType;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmKeyPropertyRef;
import org.apache.olingo.commons.api.edm.EdmNavigationProperty;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmStructuredType;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.edm.constants.EdmTypeKind;
import org.apache.olingo.commons.core.Encoder;
import org.apache.olingo.commons.core.edm.primitivetype.AbstractGeospatialType;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDateTimeOffset;
import org.apache.olingo.commons.core.edm.primitivetype.EdmString;
import org.apache.olingo.commons.core.edm.primitivetype.EdmStream;
import org.apache.olingo.commons.core.edm.primitivetype.EdmTimeOfDay;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceKind;
import org.apache.olingo.server.api.uri.UriResourceProperty;
import org.apache.olingo.server.core.deserializer.helper.ExpandTreeBuilder;

/**
 * Helpers for turning CDS results into OData response data. The rows are keyed by EDM names; the
 * navigations met in them are recorded in the caller's expand tree.
 */
public class ResultSetProcessor {

  /**
   * Supplies the context that ETagHelper needs to compute each entity's ETag, and the context used
   * to build edmUtils.
   */
  private final CdsRequestGlobals globals;
  /**
   * Resolves binding targets for entity types and operations for URI resources; it is used when
   * naming entity sets and operation results.
   */
  private final EdmUtils edmUtils;

  public ResultSetProcessor(CdsRequestGlobals globals) {
    this.globals = globals;
    this.edmUtils = new EdmUtils(globals);
  }

  /** The entity of the first row, or null when there is no row. */
  public Entity toEntity(CdsODataRequest request, Result result, ExpandTreeBuilder expandBuilder) {
    // A null result and an empty result both give null. When there are several rows, only the
    // first one is converted and the rest are ignored.
    if (result == null || result.list().isEmpty()) {
      return null;
    }
    // The cast requires the response type to be an entity type. The binding-target name becomes
    // the prefix of the entity ID; for example, set Books with key 1 gives Books(1).
    EdmEntityType type = (EdmEntityType) request.getResponseType();
    return consumeEntityNode(getEntitySetName(type), type, result.list().get(0), expandBuilder);
  }

  public EntityCollection toEntityCollection(CdsODataRequest request, Result result,
      ExpandTreeBuilder expandBuilder) {
    // A null result gives an empty collection, not null.
    EntityCollection entitySet = new EntityCollection();
    if (result != null) {
      EdmEntityType type = (EdmEntityType) request.getResponseType();
      entitySet.getEntities().addAll(
          consumeEntitySetArray(getEntitySetName(type), type, result.list(), expandBuilder));
      // $apply rows may carry values the type has not, such as aggregates; they are passed on
      // untyped for the EDM-assisted serializer.
      for (int i = 0; request.hasApply() && i < result.list().size(); i++) {
        // Index i matches row i because consumeEntitySetArray adds exactly one entity per row, in
        // row order.
        Entity entity = entitySet.getEntities().get(i);
        result.list().get(i).forEach((name, value) -> {
          // Declared properties were already added by consumeEntityProperties. Maps and lists are
          // skipped here, so only non-null scalar columns unknown to the type are added.
          if (value != null && !(value instanceof Map) && !(value instanceof List) && type.getProperty(name) == null) {
            // The type name stays null, so no EDM type is attached to these extra values.
            entity.addProperty(new Property(null, name, ValueType.PRIMITIVE, value));
          }
        });
      }
    }
    return entitySet;
  }

  /**
   * A complex property is read from its column of the row; an operation returns the complex value
   * as the row itself.
   */
  public Property toComplex(CdsODataRequest request, Result result, ExpandTreeBuilder expandBuilder) {
    EdmComplexType type = (EdmComplexType) request.getResponseType();
    String name = getValueName(request);
    // Only the first row is read. A null or empty result leads to a null complex value.
    Object complexData = result != null && !result.list().isEmpty() ? result.list().get(0) : null;
    if (complexData != null && isProperty(request)) {
      // The row must be a Map. If the column is missing or holds null, the code falls through to
      // the null-valued property below.
      complexData = ((Map<?, ?>) complexData).get(name);
    }
    if (complexData == null) {
      // The result is still a Property with a null value, so callers always receive a non-null
      // Property.
      return new Property(type.getFullQualifiedName().getFullQualifiedNameAsString(), name, ValueType.COMPLEX, null);
    }
    ComplexValue complexValue = readComplexValue(name, type, complexData, expandBuilder);
    return new Property(type.getFullQualifiedName().getFullQualifiedNameAsString(), name, ValueType.COMPLEX,
        complexValue);
  }

  /**
   * A complex collection property is read from its column of the row; an operation returns one
   * complex value per row.
   */
  public Property toComplexCollection(CdsODataRequest request, Result result, ExpandTreeBuilder expandBuilder) {
    EdmComplexType type = (EdmComplexType) request.getResponseType();
    String name = getValueName(request);
    // A null result is treated as an empty row list.
    List<?> rows = result != null ? result.list() : Collections.emptyList();
    if (isProperty(request)) {
      // The property's collection is taken from the first row's column. A missing column, or a
      // value that is not a List, gives an empty collection.
      Object values = rows.isEmpty() ? null : ((Map<?, ?>) rows.get(0)).get(name);
      rows = values instanceof List ? (List<?>) values : Collections.emptyList();
    }
    List<ComplexValue> values = new ArrayList<>();
    for (Object row : rows) {
      // Each element must be a Map, because readComplexValue casts it to one.
      values.add(readComplexValue(name, type, row, expandBuilder));
    }
    return new Property(type.getFullQualifiedName().getFullQualifiedNameAsString(), name,
        ValueType.COLLECTION_COMPLEX, values);
  }

  /**
   * The value of a primitive property or $value is its column of the row; an operation's value is
   * the column named after the operation. A stream value is handed out as a stream or reader.
   */
  public Property toPrimitive(CdsODataRequest request, Result result) {
    EdmPrimitiveType type = (EdmPrimitiveType) request.getResponseType();
    String name = getValueName(request);
    // The value is taken from the first row's column named by getValueName, and is null when there
    // is no row.
    Object value = result != null && !result.list().isEmpty() ? result.list().get(0).get(name) : null;
    // For stream types, byte[] is wrapped as an InputStream and String as a Reader. Any other
    // value, including null, passes through unchanged.
    if (type instanceof EdmStream) {
      if (value instanceof byte[]) {
        value = new ByteArrayInputStream((byte[]) value);
      } else if (value instanceof String) {
        value = new StringReader((String) value);
      }
    } else {
      // Non-stream values are converted to the representation that TypeConverterUtils chooses for
      // the EDM type.
      value = TypeConverterUtils.getValueBasedOnTypeOfResultSet(type, value);
    }
    return new Property(type.getFullQualifiedName().getFullQualifiedNameAsString(), name, ValueType.PRIMITIVE, value);
  }

  public Property toPrimitiveCollection(CdsODataRequest request, Result result) {
    EdmPrimitiveType type = (EdmPrimitiveType) request.getResponseType();
    String name = getValueName(request);
    // Any Iterable, not only a List, is expanded element by element.
    Object values = result != null && !result.list().isEmpty() ? result.list().get(0).get(name) : null;
    List<Object> value = new ArrayList<>();
    // A non-list value becomes a one-element collection, e.g. 5 gives [5].
    if (values instanceof Iterable) {
      for (Object val : (Iterable<?>) values) {
        value.add(TypeConverterUtils.getValueBasedOnTypeOfResultSet(type, val));
      }
    } else if (values != null) {
      // A null column gives an empty collection, not a null value.
      value.add(TypeConverterUtils.getValueBasedOnTypeOfResultSet(type, values));
    }
    return new Property(type.getFullQualifiedName().getFullQualifiedNameAsString(), name,
        ValueType.COLLECTION_PRIMITIVE, value);
  }

  /** A property (or its $value) is addressed, not an operation. */
  private static boolean isProperty(CdsODataRequest request) {
    return request.getLastTypedResource() instanceof UriResourceProperty;
  }

  /** The property name, or the operation name an operation's simple result is stored under. */
  private String getValueName(CdsODataRequest request) {
    // The last typed segment decides the name. A property uses its EDM name, an action or function
    // uses the operation name, and any other kind uses its raw segment value.
    UriResource resource = request.getLastTypedResource();
    if (resource instanceof UriResourceProperty) {
      return ((UriResourceProperty) resource).getProperty().getName();
    } else if (resource.getKind() == UriResourceKind.action || resource.getKind() == UriResourceKind.function) {
      return edmUtils.getEdmOperation(resource).getName();
    }
    return resource.getSegmentValue();
  }

  private String getEntitySetName(EdmEntityType type) {
    EdmBindingTarget target = edmUtils.getEdmBindingTarget(type);
    // When no binding target exists for the type, the type's own name is used as the entity-set
    // prefix of IDs.
    return target != null ? target.getName() : type.getName();
  }

  private List<Entity> consumeEntitySetArray(String edmEntitySetName, EdmEntityType edmEntityType,
      List<?> objects, ExpandTreeBuilder expandBuilder) {

    List<Entity> entities = new ArrayList<>();
    for (Object node : objects) {
      // Entities are added in the same order as the rows, and callers rely on this order to match
      // rows by index.
      entities.add(consumeEntityNode(edmEntitySetName, edmEntityType, node, expandBuilder));
    }
    return entities;
  }

  @SuppressWarnings("unchecked")
  private Entity consumeEntityNode(String edmEntitySetName, EdmEntityType edmEntityType, Object node,
      ExpandTreeBuilder expandBuilder) {

    Entity entity = new Entity();
    entity.setType(edmEntityType.getFullQualifiedName().getFullQualifiedNameAsString());
    try {
      // The node must be a Map. For example, set Books with key ID 7 gives the ID Books(7). A
      // malformed URI is reported as RESPONSE_SERIALIZATION_FAILED.
      entity.setId(new URI(edmEntitySetName + getEntityId(edmEntityType, (Map<?, ?>) node)));
    } catch (URISyntaxException e) {
      throw new ErrorStatusException(CdsErrorStatuses.RESPONSE_SERIALIZATION_FAILED, e);
    }
    // The ETag is computed from the raw row before any property conversion.
    entity.setETag(ETagHelper.getEtagValue(globals, edmEntityType, (Map<String, Object>) node));
    consumeEntityProperties(edmEntityType, node, entity, expandBuilder);
    // This call must come after setId, because the navigation links build their href from
    // entity.getId().
    consumeExpandedNavigationProperties(edmEntitySetName, edmEntityType, node, entity, expandBuilder);
    return entity;
  }

  private void consumeExpandedNavigationProperties(String edmEntitySetName, EdmEntityType edmEntityType,
      Object node, Entity entity, ExpandTreeBuilder expandBuilder) {

    // Every declared navigation property gets a link. Expanded ones carry inline data, and the
    // others get only a title and href.
    List<String> navigationPropertyNames = edmEntityType.getNavigationPropertyNames();
    for (String navigationPropertyName : navigationPropertyNames) {
      Object navNode = ((java.util.Map<?, ?>) node).get(navigationPropertyName);
      if (navNode != null) {
        EdmNavigationProperty edmNavigationProperty = edmEntityType
            .getNavigationProperty(navigationPropertyName);
        Link link = createLink(expandBuilder, navigationPropertyName, navNode, edmEntitySetName,
            edmNavigationProperty);
        // The href is the entity ID plus the navigation name; for example, Books(7) and author
        // give Books(7)/author.
        link.setHref(entity.getId().toASCIIString() + "/" + navigationPropertyName);
        // the count of all related rows, when the expand asked for it
        Object count = ((java.util.Map<?, ?>) node).get(navigationPropertyName + "@count");
        // The count is applied only to collection links that have an inline set. It is truncated
        // to int through intValue.
        if (count instanceof Number && link.getInlineEntitySet() != null) {
          link.getInlineEntitySet().setCount(((Number) count).intValue());
        }
        entity.getNavigationLinks().add(link);
      } else {
        // When the row has no value for this navigation, the link is left without inline content.
        Link link = new Link();
        link.setTitle(navigationPropertyName);
        link.setHref(entity.getId().toASCIIString() + "/" + navigationPropertyName);
        entity.getNavigationLinks().add(link);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private Link createLink(ExpandTreeBuilder expandBuilder, String navigationPropertyName, Object navNode,
      String edmEntitySetName, EdmNavigationProperty edmNavigationProperty) {

    Link link = new Link();
    link.setTitle(navigationPropertyName);
    // Without a parent builder, no expand tree is built for any descendant. Otherwise expand
    // returns the builder for this navigation's children.
    ExpandTreeBuilder childExpandBuilder = expandBuilder == null ? null
        : expandBuilder.expand(edmNavigationProperty);

    EdmEntityType edmEntityType = edmNavigationProperty.getType();
    // Since the type could be shared across various entity set, hence extracting
    // type of navigation property
    EdmBindingTarget edmEntitySet = edmUtils.getEdmBindingTarget(edmEntityType);

    // The binding target of the navigation's own target type wins. The parent's set name is kept
    // only when none is found.
    edmEntitySetName = edmEntitySet == null ? edmEntitySetName : edmEntitySet.getName();

    // The value is read as an entity set only when it is a List and the navigation is a
    // collection. In every other case it is cast to a single row Map.
    if (navNode instanceof List && edmNavigationProperty.isCollection()) {
      // sub-node is EntitySet
      link.setType(Constants.ENTITY_SET_NAVIGATION_LINK_TYPE);
      EntityCollection inlineEntitySet = new EntityCollection();
      List<Map<String, Object>> rows = (List<Map<String, Object>>) navNode;
      if (rows.size() == 1) {
        // A single related row whose values are all null is treated as no related rows. For
        // example, [{ID=null}] becomes an empty inline set.
        rows = (List<Map<String, Object>>) checkNullNodeValues(rows, rows.get(0), true);
      }
      inlineEntitySet.getEntities().addAll(consumeEntitySetArray(edmEntitySetName, edmEntityType, rows,
          childExpandBuilder));
      link.setInlineEntitySet(inlineEntitySet);

    } else {
      // sub-node is an Entry
      link.setType(Constants.ENTITY_NAVIGATION_LINK_TYPE);
      Map<String, Object> row = (Map<String, Object>) navNode;
      // A to-one row whose values are all null becomes a null inline entity, so the link is added
      // with no inline entry.
      row = (Map<String, Object>) checkNullNodeValues(row, row, false);
      if (row != null) {
        Entity inlineEntity = consumeEntityNode(edmEntitySetName, edmEntityType, row, childExpandBuilder);
        link.setInlineEntity(inlineEntity);
      } else {
        link.setInlineEntity(null);
      }
    }
    return link;
  }

  private void consumeEntityProperties(EdmEntityType edmEntityType, Object node, Entity entity,
      ExpandTreeBuilder expandBuilder) {

    List<String> propertyNames = edmEntityType.getPropertyNames();
    // Only declared properties are read, so row columns that the type does not declare are ignored
    // here.
    for (String propertyName : propertyNames) {

      Object value = ((java.util.Map<?, ?>) node).get(propertyName);
      EdmProperty edmProperty = (EdmProperty) edmEntityType.getProperty(propertyName);
      // Null values are skipped, so the entity holds no property for them rather than an
      // explicit null. Stream values are read through their own URL, not in the entity.
      if (value != null && !(edmProperty.getType() instanceof EdmStream)) {

        Property property = consumePropertyNode(edmProperty.getName(), edmProperty.getType(),
            edmProperty.isCollection(), value, expandBuilder);
        entity.addProperty(property);
      }
    }
  }

  private Property consumePropertyNode(String name, EdmType type, boolean isCollection, Object value,
      ExpandTreeBuilder expandBuilder) {

    Property property = new Property();
    property.setName(name);
    property.setType(type.getFullQualifiedName().getFullQualifiedNameAsString());

    // Whether the value is treated as a collection is decided by the EDM property, not by the
    // shape of the value.
    if (isCollection) {
      consumePropertyCollectionNode(name, type, value, property, expandBuilder);
    } else {
      consumePropertySingleNode(name, type, value, property, expandBuilder);
    }
    return property;
  }

  private void consumePropertySingleNode(String name, EdmType type, Object value, Property property,
      ExpandTreeBuilder expandBuilder) {

    switch (type.getKind()) {
      case PRIMITIVE:
      case DEFINITION:
      case ENUM:
        value = TypeConverterUtils.getValueBasedOnTypeOfResultSet(type, value);
        // DEFINITION values are treated as primitives. Only ENUM is tagged with ValueType.ENUM.
        property.setValue(type.getKind() == EdmTypeKind.ENUM ? ValueType.ENUM : ValueType.PRIMITIVE, value);
        break;
      case COMPLEX:
        property.setType(type.getFullQualifiedName().getFullQualifiedNameAsString());
        // Complex values recurse with the same expand builder, so navigations inside complex types
        // are expanded at the current level.
        Object complexValue = readComplexValue(name, type, value, expandBuilder);
        property.setValue(ValueType.COMPLEX, complexValue);
        break;
      // Any other type kind is rejected, naming the kind.
      default:
        throw new ErrorStatusException(CdsErrorStatuses.UNEXPECTED_EDM_TYPE, type.getKind());
    }
  }

  private void consumePropertyCollectionNode(String name, EdmType type, Object value, Property property,
      ExpandTreeBuilder expandBuilder) {

    List<Object> valueArray = new ArrayList<>();
    // The value must be a List. Each element is converted on its own, and null elements are passed
    // to the converter as they are.
    List<?> valueList = (List<?>) value;
    switch (type.getKind()) {
      case PRIMITIVE:
      case DEFINITION:
      case ENUM:
        for (Object val : valueList) {
          val = TypeConverterUtils.getValueBasedOnTypeOfResultSet(type, val);
          valueArray.add(val);
        }
        property.setValue(
            type.getKind() == EdmTypeKind.ENUM ? ValueType.COLLECTION_ENUM
                : ValueType.COLLECTION_PRIMITIVE,
            valueArray);
        break;
      case COMPLEX:
        for (Object val : valueList) {
          Object complexValue = readComplexValue(name, type, val, expandBuilder);
          valueArray.add(complexValue);
        }
        property.setValue(ValueType.COLLECTION_COMPLEX, valueArray);
        break;
      default:
        // Any other type kind is rejected in the same way as in consumePropertySingleNode.
        throw new ErrorStatusException(CdsErrorStatuses.UNEXPECTED_EDM_TYPE, type.getKind());
    }
  }

  private ComplexValue readComplexValue(String name, EdmType type, Object val, ExpandTreeBuilder expandBuilder) {

    ComplexValue complexValue = new ComplexValue();
    EdmStructuredType edmType = (EdmStructuredType) type;
    for (String propertyName : edmType.getPropertyNames()) {
      // The value must be a Map. Only non-null sub-values become properties.
      Object subNode = ((Map<?, ?>) val).get(propertyName);
      if (subNode != null) {
        EdmProperty edmProperty = (EdmProperty) edmType.getProperty(propertyName);
        Property property = consumePropertyNode(edmProperty.getName(), edmProperty.getType(),
            edmProperty.isCollection(), subNode, expandBuilder);
        complexValue.getValue().add(property);
      }
    }
    for (String navPropName : edmType.getNavigationPropertyNames()) {
      Object propValue = ((Map<?, ?>) val).get(navPropName);
      // Unlike entities, a complex value gets no deferred link for a navigation whose value is
      // absent.
      if (propValue != null) {
        EdmNavigationProperty edmNavProperty = edmType.getNavigationProperty(navPropName);
        Link link = createLink(expandBuilder, navPropName, propValue,
            getEntitySetName(edmNavProperty.getType()), edmNavProperty);
        complexValue.getNavigationLinks().add(link);
      }
    }
    complexValue.setTypeName(edmType.getFullQualifiedName().getFullQualifiedNameAsString());
    return complexValue;
  }

  private static Object checkNullNodeValues(Object subNode, Map<String, Object> row, boolean isCollection) {

    List<Object> values = row.values().stream().collect(Collectors.toList());
    // A row whose values are all null is replaced by an empty list or null, depending on
    // isCollection. An empty row map also qualifies, since zero nulls equals zero values. Any
    // other row returns subNode unchanged.
    if (values.stream().filter(x -> x == null).collect(Collectors.toList()).size() == row.values().size()) {
      if (isCollection) {
        subNode = new ArrayList<Map<String, Object>>();
      } else {
        subNode = null;
      }
    }
    return subNode;
  }

  /**
   * Serializes the map as an entity ID
   *
   * @param type the entity type the entity belongs to
   * @param row a map result
   * @return entity ID as a {@link String} object
   */
  public static String getEntityId(EdmEntityType type, Map<?, ?> row) {

    StringBuilder result = new StringBuilder();
    // Key names are taken in the order the type lists them, and that order fixes their order in
    // the ID.
    List<String> keyNames = type.getKeyPredicateNames();
    boolean first = true;

    for (String keyName : keyNames) {
      EdmKeyPropertyRef keyRef = type.getKeyPropertyRef(keyName);

      // The opening parenthesis is written only before the first key, and later keys are separated
      // by commas.
      if (first) {
        result.append('(');
        first = false;
      } else {
        result.append(',');
      }
      // Names appear only for composite keys. ID=5 alone gives (5), while ID=5 with code abc gives
      // (ID=5,code='abc').
      if (keyNames.size() > 1) {
        result.append(Encoder.encode(keyName)).append('=');
      }

      // strings, date/time and geospatial values are URL-encoded
      EdmType propertyType = keyRef.getProperty().getType();
      String keyValue;      
      if (propertyType instanceof EdmString || propertyType instanceof EdmDateTimeOffset
          || propertyType instanceof EdmTimeOfDay || propertyType instanceof AbstractGeospatialType) {
        // A null key value becomes the text null through String.valueOf before encoding.
        keyValue = Encoder.encode(String.valueOf(row.get(keyName)));
      } else {
        keyValue = String.valueOf(row.get(keyName));
      }

      // Only strings are wrapped in single quotes. Date, time and geospatial values are encoded
      // but left unquoted.
      if (propertyType instanceof EdmString) {
        result.append("'").append(keyValue).append("'");
      } else {
        result.append(keyValue);
      }
    }

    // A type with no keys gives an empty string, so the entity ID is the bare set name.
    if (result.length() > 0) {
      result.append(')');
    }
    return result.toString();
  }

  /** Converts a CDS {@link Result} object to an int value counting all the entities in the result. */
  public static int toCount(Result result) {
    // Counts from all rows are added together; for example, rows with counts 3 and 4 give 7.
    int count = 0;

    for (Map<?, ?> row : result.list()) {
      // A missing or null count column in any row raises MISSING_VALUE_FOR_COUNT.
      Object column =
          Optional.ofNullable(row.get("count"))
              .orElseThrow(
                  () ->
                      new ErrorStatusException(
                          CdsErrorStatuses.MISSING_VALUE_FOR_COUNT));
      // The value's text must parse as an int, so 3.0 throws NumberFormatException. The sum uses
      // int arithmetic, so totals above Integer.MAX_VALUE wrap.
      count += Integer.parseInt(column.toString());
    }
    return count;
  }
}
