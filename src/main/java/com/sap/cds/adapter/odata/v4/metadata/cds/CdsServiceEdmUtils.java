package com.sap.cds.adapter.odata.v4.metadata.cds;

import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.utils.ODataUtils;

/** Names and inclusion rules shared by the EDM generated from a CDS service. */
class CdsServiceEdmUtils {

  private CdsServiceEdmUtils() {}

  /**
   * An entity gets an entity set (and an entity type) when it has a key, which OData requires,
   * and is not annotated {@code @cds.api.ignore}.
   */
  static boolean isIncludedEntitySet(CdsEntity entity) {
    return entity.keyElements().findAny().isPresent()
        && !Boolean.TRUE.equals(entity.getAnnotationValue("cds.api.ignore").orElse(null));
  }

  /** Associations become navigation properties with bindings when their target is included. */
  static boolean isIncludedEntitySetAssociation(CdsElement element) {
    return element.getType().isAssociation() && isIncludedEntitySet(target(null, element));
  }

  /**
   * @param entity the entity declaring the association, or null when it is nested in a structure
   * @param association the association element
   * @return the target entity of the association
   */
  static CdsEntity target(CdsEntity entity, CdsElement association) {
    return association.getType().as(CdsAssociationType.class).getTarget();
  }

  /** @return the EDM name of the definition: its simple name as an OData identifier */
  static String name(CdsDefinition definition) {
    return ODataUtils.toODataName(definition.getName());
  }

  /** @return the EDM qualified name: the CDS qualifier as namespace, with the EDM name */
  static String fqn(CdsDefinition definition) {
    return definition.getQualifier() + "." + name(definition);
  }

  /**
   * A parameterized entity, e.g. {@code entity X(p: Integer) as select ...}, gets the entity
   * types "XType" for its rows and "XParameters" for its parameters.
   */
  static boolean isParameterized(CdsEntity entity) {
    return entity.params().findAny().isPresent();
  }
}
