/*
 * Converts Olingo's deserialized request entities and values into nested Java maps and lists keyed
 * by property name. getEntity and getValue call each other recursively. Simple properties go
 * through getValue, inline navigations become nested maps or lists, and inline delta sets become a
 * CdsList delta whose deleted entries are flagged for removal. Navigation bindings become maps of
 * key values parsed from the binding link. The EDM entity type is fetched from service metadata
 * only when keys must be parsed from such links.
 */
package com.sap.cds.adapter.odata.v4.processors.request;

import com.sap.cds.CdsData;
import com.sap.cds.CdsList;
import com.sap.cds.adapter.odata.v4.CdsRequestGlobals;
import com.sap.cds.adapter.odata.v4.utils.TypeConverterUtils;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.olingo.commons.api.data.ComplexValue;
import org.apache.olingo.commons.api.data.DeletedEntity;
import org.apache.olingo.commons.api.data.Delta;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Link;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.data.Valuable;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmNavigationProperty;
import org.apache.olingo.commons.api.edm.FullQualifiedName;

public class PayloadProcessor {

  private final CdsRequestGlobals globals;

  public PayloadProcessor(CdsRequestGlobals globals) {
    this.globals = globals;
  }

  /**
   * A null entity yields an empty map rather than null.
   */
  public Map<String, Object> getEntity(Entity entity) {
    Map<String, Object> propertyMap = new HashMap<>();

    if (entity != null) {
      // Resolved at most once per call and shared by the delta and binding branches below.
      EdmEntityType entityType = null;

      // simple properties
      for (Property property : entity.getProperties()) {
        propertyMap.put(property.getName(), getValue(property));
      }
      // navigation properties
      for (Link link : entity.getNavigationLinks()) {
        String key = link.getTitle();
        if (link.getInlineEntity() != null) {
          propertyMap.put(key, getEntity(link.getInlineEntity()));
        } else if (link.getInlineEntitySet() instanceof Delta) {
          CdsList<CdsData> deltaList = CdsList.create().delta();
          propertyMap.put(key, deltaList);
          Delta delta = (Delta) link.getInlineEntitySet();

          for (Entity upsertedEntity : delta.getEntities()) {
            deltaList.add(CdsData.create(getEntity(upsertedEntity)));
          }

          // the target type is only needed to resolve the keys of deleted entities
          entityType =
              entityType != null
                  ? entityType
                  : globals
                      .getServiceMetadata()
                      .getEdm()
                      .getEntityType(new FullQualifiedName(entity.getType()));
          // The navigation target type is looked up only when deleted entities exist, because it
          // is needed only to parse their keys.
          EdmEntityType targetType = !delta.getDeletedEntities().isEmpty() ? entityType
            .getNavigationProperty(link.getTitle())
            .getType() : null;
          // Each removed entry keeps any properties sent with it; keys parsed from its id
          // overwrite same-named properties.
          for (DeletedEntity deletedEntity : delta.getDeletedEntities()) {
            Map<String, Object> removedEntity = getEntity(deletedEntity);

            // take the key values from the id of the deleted entity, if present
            URI uri = deletedEntity.getId();
            if (uri != null) {
              String path = deletedEntity.getId().getPath();
              Map<String, Object> keyValues = extractProperties(targetType, path);
              removedEntity.putAll(keyValues);
            }

            deltaList.add(CdsData.create(removedEntity).forRemoval());
          }
        } else if (link.getInlineEntitySet() != null) {
          List<Map<String, Object>> entityCollection = new ArrayList<>();
          for (Entity collectionEntity : link.getInlineEntitySet().getEntities()) {
            entityCollection.add(getEntity(collectionEntity));
          }
          propertyMap.put(key, entityCollection);
        } else {
          // A navigation link without inline content is kept as an explicit null value.
          propertyMap.put(key, null);
        }
      }

      // navigation bindings
      for (Link bindingLink : entity.getNavigationBindings()) {
        entityType =
                entityType != null
                        ? entityType
                        : globals
                        .getServiceMetadata()
                        .getEdm()
                        .getEntityType(new FullQualifiedName(entity.getType()));
        EdmNavigationProperty navigationProperty =
                entityType.getNavigationProperty(bindingLink.getTitle());
        // Bindings are accepted only for single-valued navigations.
        if (navigationProperty.isCollection()) {
          // bindings to collection-valued navigation properties are not supported
          throw new ErrorStatusException(ErrorStatuses.NOT_IMPLEMENTED);
        }
        // extract refProperties - the link ends with key values in parentheses, e.g.
        // /Entity/navigation(ID1) or /Entity/navigation(deep_key1=ID1,deep_key2=ID2)
        String link = bindingLink.getBindingLink();
        // The parsed key values become the value of the navigation property, which makes it a
        // reference to an existing target.
        Map<String, Object> refProperties = extractProperties(navigationProperty.getType(), link);

        propertyMap.put(navigationProperty.getName(), refProperties);
      }
    }

    return propertyMap;
  }

  /**
   * Parses key values from the last parenthesised segment of a link; for
   * /Orders(1)/items(ID=5,pos=2) it takes "ID=5,pos=2" and yields ID and pos converted to the
   * types of their key properties. A bare value like "5" is assigned to the first key name.
   */
  private static Map<String, Object> extractProperties(
    EdmEntityType entityType, String link) {
    Map<String, Object> refProperties = new HashMap<>();
    // With no slash in the link the search for '(' starts at index 0.
    int lastPathSegment = Math.max(0, link.lastIndexOf('/'));
    String entityId = link.substring(link.indexOf('(', lastPathSegment) + 1, link.lastIndexOf(')'));

    for (String keyValuePair : entityId.split(",")) {
      String[] pair = keyValuePair.split("=");
      String key;
      String value;

      if (pair.length == 1) {
        key = entityType.getKeyPredicateNames().get(0);
        value = pair[0];
      } else {
        key = pair[0];
        value = pair[1];
      }
      refProperties.put(
        key,
        TypeConverterUtils.convertToType(
          entityType.getKeyPropertyRef(key).getProperty().getType(), value));
    }
    return refProperties;
  }

  /**
   * Returns null for a null value; collections become lists of entity maps, complex maps or
   * converted primitives, and a null complex element raises INVALID_PAYLOAD. Single values become
   * an entity map, a complex map or a converted primitive.
   */
  public Object getValue(Valuable property) {
    Object value = property.getValue();

    if (value == null) {
      return null;
    } else if (property.isCollection()) {
      List<Object> collection = new ArrayList<>();

      if (value instanceof EntityCollection) {
        for (Entity entity : ((EntityCollection) value).getEntities()) {
          collection.add(getEntity(entity));
        }
      } else if (property.isComplex()) {
        for (ComplexValue complexValue : (List<ComplexValue>) property.asCollection()) {
          if (complexValue == null) {
            throw new ErrorStatusException(
              CdsErrorStatuses.INVALID_PAYLOAD, property);
          }
          Map<String, Object> complex = new HashMap<>();
          for (Property complexProperty : complexValue.getValue()) {
            complex.put(complexProperty.getName(), getValue(complexProperty));
          }
          collection.add(complex);
        }
      } else if (property.isPrimitive()) {
        for (Object primitiveValue : property.asCollection()) {
          collection.add(TypeConverterUtils.getValueBasedOnTypeOfRequestPayload(property
            .getType(), primitiveValue));
        }
      }

      // A collection that is neither an entity collection, complex nor primitive returns an empty
      // list.
      return collection;
    } else if (value instanceof Entity) {
      return getEntity((Entity) value);
    } else if (property.isComplex()) {
      Map<String, Object> complex = new HashMap<>();
      for (Property complexProperty : property.asComplex().getValue()) {
        complex.put(complexProperty.getName(), getValue(complexProperty));
      }
      return complex;
    } else if (property.isPrimitive()) {
      return TypeConverterUtils.getValueBasedOnTypeOfRequestPayload(property
        .getType(), property.getValue());
    }

    // A non-null single value of any other kind returns null.
    return null;
  }
}
