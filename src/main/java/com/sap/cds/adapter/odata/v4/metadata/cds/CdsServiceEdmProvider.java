/*
 * Builds the whole EDM once, in the constructor: each included entity set becomes an entity type,
 * with an extra parameters type when the entity is parameterized, the entity's bound and the
 * service's unbound actions and functions are collected, and complex types are added as structured
 * element types are met. The type and operation lookups then only read these maps by qualified
 * name. getSchemas groups the maps into schemas, placing each complex type in the schema of its
 * own namespace. Container lookups answer only for this service's container or a null name, and
 * give null otherwise.
 */
package com.sap.cds.adapter.odata.v4.metadata.cds;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.adapter.odata.v4.metadata.provider.ODataEdmProvider;
import com.sap.cds.adapter.odata.v4.utils.mapper.EdmxFlavourMapper;
import com.sap.cds.adapter.odata.v4.utils.mapper.EdmxFlavourMapper.EdmxFlavour;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsAnnotatable;
import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.services.utils.model.CdsAnnotations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.provider.CsdlAbstractEdmProvider;
import org.apache.olingo.commons.api.edm.provider.CsdlAction;
import org.apache.olingo.commons.api.edm.provider.CsdlActionImport;
import org.apache.olingo.commons.api.edm.provider.CsdlAliasInfo;
import org.apache.olingo.commons.api.edm.provider.CsdlComplexType;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainer;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainerInfo;
import org.apache.olingo.commons.api.edm.provider.CsdlEntitySet;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlFunction;
import org.apache.olingo.commons.api.edm.provider.CsdlFunctionImport;
import org.apache.olingo.commons.api.edm.provider.CsdlNavigationProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlOperation;
import org.apache.olingo.commons.api.edm.provider.CsdlParameter;
import org.apache.olingo.commons.api.edm.provider.CsdlProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlPropertyRef;
import org.apache.olingo.commons.api.edm.provider.CsdlReturnType;
import org.apache.olingo.commons.api.edm.provider.CsdlSchema;
import org.apache.olingo.commons.api.edm.provider.CsdlSingleton;
import org.apache.olingo.commons.api.edm.provider.CsdlStructuralType;

/**
 * The EDM of a CDS service that has no EDMX document: entity types with keys, properties and
 * navigation properties, complex types for structured types, actions and functions (bound ones
 * with a binding parameter) and the entity container. Element names follow the flavour's mapper:
 * V4 flattens structures and foreign keys to "a_b", X4 keeps structures as complex types.
 */
public class CdsServiceEdmProvider extends CsdlAbstractEdmProvider {

  /**
   * Used only to read an on condition's JSON as a tree in backLink.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * Name of the binding parameter that setSignature puts first in every bound operation.
   */
  private static final String BINDING_PARAMETER = "in";

  private final String namespace;
  private final EdmxFlavourMapper flavourMapper;
  private final CdsServiceEdmEntityContainer entityContainer;
  /**
   * Keys are qualified names as getFullQualifiedNameAsString gives them, such as "S.Books";
   * insertion order is kept so getSchemas lists types in the order they were built.
   */
  private final Map<String, CsdlEntityType> entityTypes = new LinkedHashMap<>();
  private final Map<String, CsdlComplexType> complexTypes = new LinkedHashMap<>();
  /**
   * A list per name, because operations that map to the same qualified name, such as overloads or
   * same-named operations bound to different entities, share one key.
   */
  private final Map<String, List<CsdlAction>> actions = new LinkedHashMap<>();
  private final Map<String, List<CsdlFunction>> functions = new LinkedHashMap<>();

  public CdsServiceEdmProvider(CdsService service, EdmxFlavour flavour) {
    this.namespace = service.getQualifiedName();
    this.flavourMapper = EdmxFlavourMapper.create(flavour, false);
    this.entityContainer = new CdsServiceEdmEntityContainer(service, flavour, flavourMapper);
    // Entity types come first, which also adds their bound operations; unbound ones follow, so
    // same-named operations land in each list in that order.
    service
        .entities()
        .filter(CdsServiceEdmUtils::isIncludedEntitySet)
        .forEach(this::addEntityType);
    service.actions().forEach(a -> addAction(a, null));
    service.functions().forEach(f -> addFunction(f, null));
  }

  // building the types

  private void addEntityType(CdsEntity entity) {
    boolean parameterized = CdsServiceEdmUtils.isParameterized(entity);
    // A parameterized entity X is stored as "S.XType" and its parameters type as "S.XParameters";
    // any other entity is stored under its plain name "S.X".
    String suffix = parameterized ? "Type" : "";
    CsdlEntityType entityType = new CsdlEntityType();
    entityType.setName(CdsServiceEdmUtils.name(entity) + suffix);
    // Key elements typed as an association or a structure give no key reference at all; the others
    // are referenced by the name the flavour's mapper gives them.
    entityType.setKey(
        entity
            .keyElements()
            .filter(e -> !e.getType().isAssociation() && !e.getType().isStructured())
            .map(e -> new CsdlPropertyRef().setName(flavourMapper.remap(e.getName(), entity)))
            .collect(Collectors.toList()));
    // The entity is passed a second time so navigation properties of entity types can look up
    // their partner; complex types pass null instead.
    addElements(entityType, entity, entity);
    entityTypes.put(CdsServiceEdmUtils.fqn(entity) + suffix, entityType);
    // Must follow addElements: that call replaces the navigation list, which would drop the
    // "Parameters" navigation if it were added first.
    if (parameterized) {
      addParametersType(entity, entityType);
    }
    entity.actions().forEach(a -> addAction(a, entity));
    entity.functions().forEach(f -> addFunction(f, entity));
  }

  /**
   * The rows of a parameterized entity X are of type "XType", which has a navigation "Parameters"
   * to "XParameters": its keys are the parameters, and its navigation "Set" leads to the rows.
   */
  private void addParametersType(CdsEntity entity, CsdlEntityType setType) {
    String fqn = CdsServiceEdmUtils.fqn(entity);
    // Appends to the list addElements set, which is a mutable ArrayList.
    setType
        .getNavigationProperties()
        .add(new CsdlNavigationProperty().setName("Parameters").setType(fqn + "Parameters"));
    List<CsdlProperty> properties = new ArrayList<>();
    entity
        .params()
        .forEach(
            p -> {
              EdmTypeInfo info = edmType(p.getType(), p);
              // Parameters are non-nullable because each one becomes part of the key below.
              properties.add(
                  new CsdlProperty()
                      .setName(p.getName())
                      .setType(info.type)
                      .setMaxLength(info.maxLength)
                      .setPrecision(info.precision)
                      .setScale(info.scale)
                      .setNullable(false));
            });
    CsdlEntityType parametersType = new CsdlEntityType();
    parametersType.setName(CdsServiceEdmUtils.name(entity) + "Parameters");
    // Every parameter is a key: parameters p1 and p2 give the key (p1, p2).
    parametersType.setKey(
        properties.stream().map(p -> new CsdlPropertyRef().setName(p.getName())).toList());
    parametersType.setProperties(properties);
    // "Set" is a collection of the row type, while "Parameters" on the row type is left
    // single-valued.
    parametersType.setNavigationProperties(
        List.of(
            new CsdlNavigationProperty()
                .setName("Set")
                .setType(fqn + "Type")
                .setCollection(true)));
    entityTypes.put(fqn + "Parameters", parametersType);
  }

  private String addComplexType(CdsStructuredType type) {
    String fqn = type.getQualifiedName();
    // Only the first visit builds the type; every visit returns the qualified name, which callers
    // use as the EDM type name.
    if (!complexTypes.containsKey(fqn)) {
      CsdlComplexType complexType = new CsdlComplexType();
      // Only the last segment is the type's name; its namespace decides the schema in getSchemas.
      complexType.setName(new FullQualifiedName(fqn).getName());
      // registered before its elements, so a type that contains itself ends here
      complexTypes.put(fqn, complexType);
      addElements(complexType, type, null);
    }
    return fqn;
  }

  /**
   * Properties and navigation properties, one per EDM name of the flavour's mappings. The first
   * mapping of a name wins, so a foreign key that the model also lists as an element is added
   * once.
   */
  private void addElements(CsdlStructuralType edmType, CdsStructuredType type, CdsEntity entity) {
    List<CsdlProperty> properties = new ArrayList<>();
    List<CsdlNavigationProperty> navigationProperties = new ArrayList<>();
    // Names already taken, so a later mapping with the same EDM name is skipped.
    Set<String> names = new HashSet<>();
    flavourMapper
        .createMappings(type)
        .forEach(
            mapping -> {
              String name = mapping.getEdmxName();
              CdsElement element = mapping.getTargetElement();
              if (!names.add(name)) {
                return;
              }
              // An association that is not navigable is dropped entirely and gives neither a
              // navigation nor a plain property.
              if (element.getType().isAssociation()) {
                if (isNavigable(element)) {
                  navigationProperties.add(navigationProperty(name, element, entity));
                }
              } else {
                CsdlProperty property = new CsdlProperty().setName(name);
                EdmTypeInfo info = edmType(element.getType(), element);
                // Nullability follows the mapping's root element, so a key element, and any part
                // mapped from a key root, is non-nullable.
                property
                    .setType(info.type)
                    .setCollection(info.collection)
                    .setMaxLength(info.maxLength)
                    .setPrecision(info.precision)
                    .setScale(info.scale)
                    .setNullable(!mapping.getRootElement().isKey());
                properties.add(property);
              }
            });
    edmType.setProperties(properties);
    edmType.setNavigationProperties(navigationProperties);
  }

  /** Associations are navigable when their target has an entity type in this service. */
  private boolean isNavigable(CdsElement association) {
    // Example: in service "S" an association to "S.Books" stays navigable, one to "other.Books" is
    // dropped since its qualifier differs from the namespace.
    CdsEntity target = CdsServiceEdmUtils.target(null, association);
    return CdsServiceEdmUtils.isIncludedEntitySetAssociation(association)
        && namespace.equals(target.getQualifier());
  }

  private CsdlNavigationProperty navigationProperty(
      String name, CdsElement association, CdsEntity entity) {
    CdsAssociationType type = association.getType().as(CdsAssociationType.class);
    CsdlNavigationProperty navigationProperty =
        new CsdlNavigationProperty()
            .setName(name)
            .setType(CdsServiceEdmUtils.fqn(type.getTarget()))
            .setCollection(type.isToMany());
    // A partner is set only on entity types and only when the EDM name is the element's own CDS
    // name, so renamed or flattened mappings get none.
    if (entity != null && name.equals(association.getName())) {
      navigationProperty.setPartner(partner(association, type));
    }
    return navigationProperty;
  }

  /**
   * The partner is the back link in the target. An unmanaged association names it in its on
   * condition ("books.author = $self" gives "author"); a managed one is the back link named by an
   * association of the target.
   */
  private String partner(CdsElement association, CdsAssociationType type) {
    CdsEntity target = type.getTarget();
    String backLink = backLink(association.getName(), type);
    // Unmanaged case: the named back link counts only if the target has an element of that name
    // and it is an association; otherwise there is no partner.
    if (backLink != null) {
      return target
          .findElement(backLink)
          .filter(e -> e.getType().isAssociation())
          .map(CdsElement::getName)
          .orElse(null);
    }
    // Managed case, example: Authors has books = association to many Books on books.author =
    // $self. For Books.author the target is Authors; its association books targets Books, and
    // backLink("books", ...) yields "author", which equals this association's name, so the partner
    // is "books".
    String declaringType = association.getDeclaringType().getQualifiedName();
    return target
        .associations()
        .filter(
            a ->
                declaringType.equals(
                    a.getType().as(CdsAssociationType.class).getTarget().getQualifiedName()))
        .filter(
            a ->
                association
                    .getName()
                    .equals(backLink(a.getName(), a.getType().as(CdsAssociationType.class))))
        .map(CdsElement::getName)
        .findFirst()
        .orElse(null);
  }

  /** @return the X of an on condition "name.X = $self", or null */
  private static String backLink(String name, CdsAssociationType type) {
    Optional<CqnPredicate> on = type.onCondition();
    if (on.isEmpty()) {
      return null;
    }
    List<JsonNode> refs;
    try {
      // findValues collects every "ref" array anywhere in the condition. For "books.author =
      // $self" that is ["books","author"] and ["$self"].
      refs = MAPPER.readTree(on.get().toJson()).findValues("ref");
    } catch (JsonProcessingException e) {
      return null;
    }
    // Without a one-segment $self reference, or without a two-segment reference starting with the
    // given name, the result is null; a JSON parse failure also gives null.
    boolean self =
        refs.stream().anyMatch(r -> r.size() == 1 && "$self".equals(r.get(0).asText()));
    return !self
        ? null
        : refs.stream()
            .filter(r -> r.size() == 2 && name.equals(r.get(0).asText()))
            .map(r -> r.get(1).asText())
            .findFirst()
            .orElse(null);
  }

  private void addAction(CdsAction action, CdsEntity boundTo) {
    CsdlAction edmAction = new CsdlAction();
    edmAction.setName(CdsServiceEdmUtils.name(action));
    setSignature(edmAction, action.parameters(), action.returnType().orElse(null), boundTo);
    // Appended under the OData-converted name in the service namespace, whether bound or not.
    actions.computeIfAbsent(operationFqn(action.getName()), k -> new ArrayList<>()).add(edmAction);
  }

  private void addFunction(CdsFunction function, CdsEntity boundTo) {
    CsdlFunction edmFunction = new CsdlFunction();
    edmFunction.setName(CdsServiceEdmUtils.name(function));
    // Functions are declared non-composable, so no further path segment may follow a call.
    edmFunction.setComposable(false);
    setSignature(edmFunction, function.parameters(), function.getReturnType(), boundTo);
    functions
        .computeIfAbsent(operationFqn(function.getName()), k -> new ArrayList<>())
        .add(edmFunction);
  }

  /** Bound and unbound operations are both in the service's namespace. */
  private String operationFqn(String name) {
    return namespace + "." + com.sap.cds.services.utils.ODataUtils.toODataName(name);
  }

  private void setSignature(
      CsdlOperation operation,
      Stream<CdsParameter> parameters,
      CdsType returnType,
      CdsEntity boundTo) {
    List<CsdlParameter> edmParameters = new ArrayList<>();
    // Bound operations get the binding parameter first, as OData reads the first parameter of a
    // bound operation as its binding parameter.
    operation.setBound(boundTo != null);
    if (boundTo != null) {
      edmParameters.add(
          new CsdlParameter()
              .setName(BINDING_PARAMETER)
              .setType(CdsServiceEdmUtils.fqn(boundTo))
              .setNullable(false));
    }
    parameters.forEach(
        p -> {
          // Parameter nullability is left unset; only type, collection and the facets are copied
          // from the CDS type.
          EdmTypeInfo info = edmType(p.getType(), p);
          edmParameters.add(
              new CsdlParameter()
                  .setName(p.getName())
                  .setType(info.type)
                  .setCollection(info.collection)
                  .setMaxLength(info.maxLength)
                  .setPrecision(info.precision)
                  .setScale(info.scale));
        });
    operation.setParameters(edmParameters);
    if (returnType != null) {
      // Passing null as the annotated element means a Binary return type is never turned into
      // Stream.
      EdmTypeInfo info = edmType(returnType, null);
      operation.setReturnType(
          new CsdlReturnType()
              .setType(info.type)
              .setCollection(info.collection)
              .setMaxLength(info.maxLength)
              .setPrecision(info.precision)
              .setScale(info.scale));
    }
  }

  /** The EDM type of a CDS type, with its facets. */
  private EdmTypeInfo edmType(CdsType type, CdsAnnotatable annotated) {
    EdmTypeInfo info = new EdmTypeInfo();
    // Arrayed types take the item type's result, facets included, and mark it as a collection: an
    // array of String(10) gives Edm.String, maxLength 10, collection true.
    if (type.isArrayed()) {
      info = edmType(type.as(CdsArrayedType.class).getItemsType(), annotated);
      info.collection = true;
    } else if (type.getKind() == CdsKind.ENTITY) {
      info.type = CdsServiceEdmUtils.fqn(type);
    } else if (type.isStructured()) {
      // May recurse into addElements for the structure's own elements, which is why addComplexType
      // registers the type before building it.
      info.type = addComplexType(type.as(CdsStructuredType.class));
    } else if (type.isSimple()) {
      CdsSimpleType simpleType = type.as(CdsSimpleType.class);
      EdmPrimitiveTypeKind kind = primitiveKind(simpleType);
      // An element with a media type holds the data of a media resource.
      if (annotated != null
          && CdsAnnotations.CORE_MEDIA_TYPE.getOrDefault(annotated) != null
          && kind == EdmPrimitiveTypeKind.Binary) {
        kind = EdmPrimitiveTypeKind.Stream;
      }
      info.type = kind.getFullQualifiedName().getFullQualifiedNameAsString();
      // Only the facets that fit the kind are set: length for String and Binary, precision and
      // scale for Decimal, precision for DateTimeOffset; all others stay null.
      if (kind == EdmPrimitiveTypeKind.String || kind == EdmPrimitiveTypeKind.Binary) {
        info.maxLength = simpleType.getLength();
      } else if (kind == EdmPrimitiveTypeKind.Decimal) {
        info.precision = simpleType.getPrecision();
        info.scale = simpleType.getScale();
        // Olingo checks decimal values against a numeric scale only: a decimal without precision
        // and scale is a floating decimal, with up to 34 digits after the point.
        if (info.precision == null && info.scale == null) {
          info.scale = ODataEdmProvider.FLOATING_DECIMAL_SCALE;
        }
      } else if (kind == EdmPrimitiveTypeKind.DateTimeOffset) {
        // TIMESTAMP gets precision 7, so fractional seconds down to 100 ns; DATETIME, which maps
        // to the same kind, gets none.
        info.precision = simpleType.getType().name().equals("TIMESTAMP") ? 7 : null;
      }
    } else {
      // Thrown during construction, so a single element with an unmappable type fails the whole
      // provider.
      throw new IllegalArgumentException(
          "The CDS type '" + type.getQualifiedName() + "' has no EDM type");
    }
    return info;
  }

  private static EdmPrimitiveTypeKind primitiveKind(CdsSimpleType type) {
    switch (type.getType()) {
      case UUID:
        return EdmPrimitiveTypeKind.Guid;
      case BOOLEAN:
        return EdmPrimitiveTypeKind.Boolean;
      case UINT8:
        return EdmPrimitiveTypeKind.Byte;
      case INT16:
        return EdmPrimitiveTypeKind.Int16;
      case INT32:
      case INTEGER:
        return EdmPrimitiveTypeKind.Int32;
      case INT64:
      case INTEGER64:
        return EdmPrimitiveTypeKind.Int64;
      case DECIMAL:
      case DECIMAL_FLOAT:
        return EdmPrimitiveTypeKind.Decimal;
      case DOUBLE:
        return EdmPrimitiveTypeKind.Double;
      case DATE:
        return EdmPrimitiveTypeKind.Date;
      case TIME:
        return EdmPrimitiveTypeKind.TimeOfDay;
      case DATETIME:
      case TIMESTAMP:
        return EdmPrimitiveTypeKind.DateTimeOffset;
      case BINARY:
      case LARGE_BINARY:
        return EdmPrimitiveTypeKind.Binary;
      default:
        // Any CDS type not listed above, plain strings included, maps to Edm.String.
        return EdmPrimitiveTypeKind.String;
    }
  }

  /**
   * Mutable holder filled by edmType; collection defaults to false and null facets mean unset.
   */
  private static class EdmTypeInfo {
    String type;
    boolean collection;
    Integer maxLength;
    Integer precision;
    Integer scale;
  }

  // the provider

  @Override
  public CsdlEntityType getEntityType(FullQualifiedName name) {
    return entityTypes.get(name.getFullQualifiedNameAsString());
  }

  @Override
  public CsdlComplexType getComplexType(FullQualifiedName name) {
    return complexTypes.get(name.getFullQualifiedNameAsString());
  }

  @Override
  public List<CsdlAction> getActions(FullQualifiedName name) {
    // An unknown name gives a fresh empty list rather than null; a known name gives the stored
    // list itself.
    return actions.getOrDefault(name.getFullQualifiedNameAsString(), new ArrayList<>());
  }

  @Override
  public List<CsdlFunction> getFunctions(FullQualifiedName name) {
    return functions.getOrDefault(name.getFullQualifiedNameAsString(), new ArrayList<>());
  }

  @Override
  public CsdlEntityContainer getEntityContainer() {
    return entityContainer;
  }

  @Override
  public CsdlEntityContainerInfo getEntityContainerInfo(FullQualifiedName name) {
    return isContainer(name)
        ? new CsdlEntityContainerInfo().setContainerName(containerName())
        : null;
  }

  @Override
  public CsdlEntitySet getEntitySet(FullQualifiedName container, String name) {
    return isContainer(container) ? entityContainer.getEntitySet(name) : null;
  }

  @Override
  public CsdlSingleton getSingleton(FullQualifiedName container, String name) {
    return isContainer(container) ? entityContainer.getSingleton(name) : null;
  }

  @Override
  public CsdlActionImport getActionImport(FullQualifiedName container, String name) {
    return isContainer(container) ? entityContainer.getActionImport(name) : null;
  }

  @Override
  public CsdlFunctionImport getFunctionImport(FullQualifiedName container, String name) {
    return isContainer(container) ? entityContainer.getFunctionImport(name) : null;
  }

  @Override
  public List<CsdlAliasInfo> getAliasInfos() {
    return new ArrayList<>();
  }

  /** The service's schema, then one schema per other namespace of the complex types. */
  @Override
  public List<CsdlSchema> getSchemas() {
    // The service's schema is created first, so it comes first in the returned list.
    Map<String, CsdlSchema> schemas = new LinkedHashMap<>();
    CsdlSchema schema = schema(schemas, namespace);
    schema.setEntityTypes(new ArrayList<>(entityTypes.values()));
    schema.setActions(
        actions.values().stream().flatMap(List::stream).collect(Collectors.toList()));
    schema.setFunctions(
        functions.values().stream().flatMap(List::stream).collect(Collectors.toList()));
    schema.setEntityContainer(entityContainer);
    // A complex type in the service's namespace joins the service's schema; one such as
    // "common.Address" gets or creates a schema "common" that holds only complex types.
    complexTypes.forEach(
        (fqn, complexType) ->
            schema(schemas, new FullQualifiedName(fqn).getNamespace())
                .getComplexTypes()
                .add(complexType));
    return new ArrayList<>(schemas.values());
  }

  private static CsdlSchema schema(Map<String, CsdlSchema> schemas, String namespace) {
    return schemas.computeIfAbsent(
        namespace,
        ns -> {
          CsdlSchema schema = new CsdlSchema();
          schema.setNamespace(ns);
          schema.setComplexTypes(new ArrayList<>());
          return schema;
        });
  }

  private FullQualifiedName containerName() {
    return new FullQualifiedName(namespace, CdsServiceEdmEntityContainer.ENTITY_CONTAINER_NAME);
  }

  /** A null name stands for the default container, which is this service's. */
  private boolean isContainer(FullQualifiedName name) {
    // Any other container name makes the container lookups above return null.
    return name == null || name.equals(containerName());
  }
}
