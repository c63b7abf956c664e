package com.sap.cds.adapter.odata.v4.metadata.provider;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.olingo.commons.api.edm.EdmException;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.provider.CsdlAbstractEdmProvider;
import org.apache.olingo.commons.api.edm.provider.CsdlAction;
import org.apache.olingo.commons.api.edm.provider.CsdlActionImport;
import org.apache.olingo.commons.api.edm.provider.CsdlAliasInfo;
import org.apache.olingo.commons.api.edm.provider.CsdlAnnotation;
import org.apache.olingo.commons.api.edm.provider.CsdlAnnotations;
import org.apache.olingo.commons.api.edm.provider.CsdlComplexType;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainer;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainerInfo;
import org.apache.olingo.commons.api.edm.provider.CsdlEntitySet;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlEnumMember;
import org.apache.olingo.commons.api.edm.provider.CsdlEnumType;
import org.apache.olingo.commons.api.edm.provider.CsdlFunction;
import org.apache.olingo.commons.api.edm.provider.CsdlFunctionImport;
import org.apache.olingo.commons.api.edm.provider.CsdlNavigationProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlNavigationPropertyBinding;
import org.apache.olingo.commons.api.edm.provider.CsdlOnDelete;
import org.apache.olingo.commons.api.edm.provider.CsdlOnDeleteAction;
import org.apache.olingo.commons.api.edm.provider.CsdlOperation;
import org.apache.olingo.commons.api.edm.provider.CsdlParameter;
import org.apache.olingo.commons.api.edm.provider.CsdlProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlPropertyRef;
import org.apache.olingo.commons.api.edm.provider.CsdlReferentialConstraint;
import org.apache.olingo.commons.api.edm.provider.CsdlReturnType;
import org.apache.olingo.commons.api.edm.provider.CsdlSchema;
import org.apache.olingo.commons.api.edm.provider.CsdlSingleton;
import org.apache.olingo.commons.api.edm.provider.CsdlStructuralType;
import org.apache.olingo.commons.api.edm.provider.CsdlTerm;
import org.apache.olingo.commons.api.edm.provider.CsdlTypeDefinition;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlAnnotationPath;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlCollection;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlConstantExpression;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlConstantExpression.ConstantExpressionType;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlExpression;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlNavigationPropertyPath;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlNull;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlPath;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlPropertyPath;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlPropertyValue;
import org.apache.olingo.commons.api.edm.provider.annotation.CsdlRecord;
import org.apache.olingo.commons.api.edmx.EdmxReference;
import org.apache.olingo.commons.api.edmx.EdmxReferenceInclude;
import org.apache.olingo.commons.api.edmx.EdmxReferenceIncludeAnnotation;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An EDM provider over the schemas of an EDMX (CSDL XML) document. The document is read once in
 * the constructor; the lookups then search its schemas by namespace or alias.
 */
public class ODataEdmProvider extends CsdlAbstractEdmProvider {

  /** The digits of a floating decimal (decimal128). */
  public static final int FLOATING_DECIMAL_SCALE = 34;

  private final List<CsdlSchema> schemas = new ArrayList<>();
  private final List<EdmxReference> references = new ArrayList<>();

  /**
   * @param edmx the EDMX document
   * @throws EdmException if the document cannot be read
   */
  public ODataEdmProvider(InputStream edmx) {
    Element root;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      root = factory.newDocumentBuilder().parse(edmx).getDocumentElement();
    } catch (Exception e) {
      throw new EdmException("The EDMX document cannot be read: " + e.getMessage(), e);
    }
    children(root, "Reference").forEach(r -> references.add(reference(r)));
    children(root, "DataServices")
        .flatMap(d -> children(d, "Schema"))
        .forEach(s -> schemas.add(schema(s)));
  }

  @Override
  public List<CsdlSchema> getSchemas() {
    return schemas;
  }

  @Override
  public List<CsdlAliasInfo> getAliasInfos() {
    return schemas.stream()
        .filter(s -> s.getAlias() != null)
        .map(s -> new CsdlAliasInfo().setNamespace(s.getNamespace()).setAlias(s.getAlias()))
        .collect(Collectors.toList());
  }

  @Override
  public CsdlEntityType getEntityType(FullQualifiedName name) {
    return find(name, CsdlSchema::getEntityTypes, CsdlEntityType::getName);
  }

  @Override
  public CsdlComplexType getComplexType(FullQualifiedName name) {
    return find(name, CsdlSchema::getComplexTypes, CsdlComplexType::getName);
  }

  @Override
  public CsdlEnumType getEnumType(FullQualifiedName name) {
    return find(name, CsdlSchema::getEnumTypes, CsdlEnumType::getName);
  }

  @Override
  public CsdlTypeDefinition getTypeDefinition(FullQualifiedName name) {
    return find(name, CsdlSchema::getTypeDefinitions, CsdlTypeDefinition::getName);
  }

  /**
   * Terms of this document, or else of a vocabulary it references: those are not read, so they
   * are known by name only, which is what writing their annotations needs.
   */
  @Override
  public CsdlTerm getTerm(FullQualifiedName name) {
    CsdlTerm term = find(name, CsdlSchema::getTerms, CsdlTerm::getName);
    boolean referenced =
        references.stream()
            .flatMap(r -> r.getIncludes().stream())
            .anyMatch(
                i ->
                    name.getNamespace().equals(i.getNamespace())
                        || name.getNamespace().equals(i.getAlias()));
    if (term == null && referenced) {
      term = new CsdlTerm().setName(name.getName()).setType("Edm.String");
    }
    return term;
  }

  @Override
  public List<CsdlAction> getActions(FullQualifiedName name) {
    return findAll(name, CsdlSchema::getActions, CsdlAction::getName);
  }

  @Override
  public List<CsdlFunction> getFunctions(FullQualifiedName name) {
    return findAll(name, CsdlSchema::getFunctions, CsdlFunction::getName);
  }

  @Override
  public CsdlEntityContainer getEntityContainer() {
    return schemas.stream()
        .map(CsdlSchema::getEntityContainer)
        .filter(c -> c != null)
        .findFirst()
        .orElse(null);
  }

  @Override
  public CsdlEntityContainerInfo getEntityContainerInfo(FullQualifiedName name) {
    CsdlSchema schema = containerSchema(name);
    return schema == null
        ? null
        : new CsdlEntityContainerInfo()
            .setContainerName(
                new FullQualifiedName(schema.getNamespace(), schema.getEntityContainer().getName()));
  }

  @Override
  public CsdlEntitySet getEntitySet(FullQualifiedName container, String name) {
    CsdlSchema schema = containerSchema(container);
    return schema == null ? null : schema.getEntityContainer().getEntitySet(name);
  }

  @Override
  public CsdlSingleton getSingleton(FullQualifiedName container, String name) {
    CsdlSchema schema = containerSchema(container);
    return schema == null ? null : schema.getEntityContainer().getSingleton(name);
  }

  @Override
  public CsdlActionImport getActionImport(FullQualifiedName container, String name) {
    CsdlSchema schema = containerSchema(container);
    return schema == null ? null : schema.getEntityContainer().getActionImport(name);
  }

  @Override
  public CsdlFunctionImport getFunctionImport(FullQualifiedName container, String name) {
    CsdlSchema schema = containerSchema(container);
    return schema == null ? null : schema.getEntityContainer().getFunctionImport(name);
  }

  @Override
  public CsdlAnnotations getAnnotationsGroup(FullQualifiedName name, String qualifier) {
    CsdlSchema schema = schema(name.getNamespace());
    return schema == null ? null : schema.getAnnotationGroup(name.getName(), qualifier);
  }

  /** The schema holding the container, null if the name is given and names another container. */
  private CsdlSchema containerSchema(FullQualifiedName container) {
    return schemas.stream()
        .filter(s -> s.getEntityContainer() != null)
        .filter(
            s ->
                container == null
                    || (container.getName().equals(s.getEntityContainer().getName())
                        && isSchema(s, container.getNamespace())))
        .findFirst()
        .orElse(null);
  }

  private CsdlSchema schema(String namespaceOrAlias) {
    return schemas.stream().filter(s -> isSchema(s, namespaceOrAlias)).findFirst().orElse(null);
  }

  private static boolean isSchema(CsdlSchema schema, String namespaceOrAlias) {
    return namespaceOrAlias.equals(schema.getNamespace())
        || namespaceOrAlias.equals(schema.getAlias());
  }

  private <T> T find(
      FullQualifiedName name, Function<CsdlSchema, List<T>> items, Function<T, String> itemName) {
    List<T> all = findAll(name, items, itemName);
    return all.isEmpty() ? null : all.get(0);
  }

  private <T> List<T> findAll(
      FullQualifiedName name, Function<CsdlSchema, List<T>> items, Function<T, String> itemName) {
    CsdlSchema schema = schema(name.getNamespace());
    if (schema == null) {
      return new ArrayList<>();
    }
    return items.apply(schema).stream()
        .filter(i -> name.getName().equals(itemName.apply(i)))
        .collect(Collectors.toList());
  }

  // reading the document

  private static Stream<Element> children(Element parent, String localName) {
    List<Element> result = new ArrayList<>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element e && (localName == null || localName.equals(e.getLocalName()))) {
        result.add(e);
      }
    }
    return result.stream();
  }

  private static String attribute(Element element, String name) {
    return element.hasAttribute(name) ? element.getAttribute(name) : null;
  }

  private static boolean flag(Element element, String name, boolean defaultValue) {
    String value = attribute(element, name);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  /** Numeric facets; "max" and "variable" give null. */
  private static Integer number(Element element, String name) {
    String value = attribute(element, name);
    return value == null || !value.chars().allMatch(Character::isDigit)
        ? null
        : Integer.valueOf(value);
  }

  /**
   * The scale facet. Olingo checks decimal values against a numeric scale only, so a variable or
   * floating scale is read as the precision, or as the 34 digits of a floating decimal.
   */
  private static Integer scale(Element element) {
    String value = attribute(element, "Scale");
    if ("variable".equals(value) || "floating".equals(value)) {
      Integer precision = number(element, "Precision");
      return precision == null ? FLOATING_DECIMAL_SCALE : precision;
    }
    return number(element, "Scale");
  }

  private static boolean isCollection(String type) {
    return type != null && type.startsWith("Collection(");
  }

  private static String itemType(String type) {
    return isCollection(type) ? type.substring("Collection(".length(), type.length() - 1) : type;
  }

  private static EdmxReference reference(Element element) {
    EdmxReference reference = new EdmxReference(URI.create(element.getAttribute("Uri")));
    children(element, "Include")
        .forEach(
            i ->
                reference.addInclude(
                    new EdmxReferenceInclude(attribute(i, "Namespace"), attribute(i, "Alias"))));
    children(element, "IncludeAnnotations")
        .forEach(
            i ->
                reference.addIncludeAnnotation(
                    new EdmxReferenceIncludeAnnotation(
                        attribute(i, "TermNamespace"),
                        attribute(i, "Qualifier"),
                        attribute(i, "TargetNamespace"))));
    return reference;
  }

  private static CsdlSchema schema(Element element) {
    CsdlSchema schema = new CsdlSchema();
    schema.setNamespace(attribute(element, "Namespace"));
    schema.setAlias(attribute(element, "Alias"));
    schema.setEntityTypes(
        children(element, "EntityType").map(ODataEdmProvider::entityType).collect(Collectors.toList()));
    schema.setComplexTypes(
        children(element, "ComplexType")
            .map(c -> structuralType(c, new CsdlComplexType()))
            .collect(Collectors.toList()));
    schema.setEnumTypes(
        children(element, "EnumType").map(ODataEdmProvider::enumType).collect(Collectors.toList()));
    schema.setTypeDefinitions(
        children(element, "TypeDefinition")
            .map(ODataEdmProvider::typeDefinition)
            .collect(Collectors.toList()));
    schema.setActions(
        children(element, "Action")
            .map(a -> operation(a, new CsdlAction()))
            .collect(Collectors.toList()));
    schema.setFunctions(
        children(element, "Function")
            .map(
                f ->
                    operation(f, new CsdlFunction())
                        .setComposable(flag(f, "IsComposable", false)))
            .collect(Collectors.toList()));
    schema.setTerms(children(element, "Term").map(ODataEdmProvider::term).collect(Collectors.toList()));
    children(element, "EntityContainer")
        .findFirst()
        .ifPresent(c -> schema.setEntityContainer(entityContainer(c)));
    schema.setAnnotationsGroup(
        children(element, "Annotations")
            .map(
                a ->
                    new CsdlAnnotations()
                        .setTarget(attribute(a, "Target"))
                        .setQualifier(attribute(a, "Qualifier"))
                        .setAnnotations(annotations(a)))
            .collect(Collectors.toList()));
    schema.setAnnotations(annotations(element));
    return schema;
  }

  private static CsdlEntityType entityType(Element element) {
    CsdlEntityType entityType = structuralType(element, new CsdlEntityType());
    entityType.setHasStream(flag(element, "HasStream", false));
    children(element, "Key")
        .findFirst()
        .ifPresent(
            k ->
                entityType.setKey(
                    children(k, "PropertyRef")
                        .map(
                            r ->
                                new CsdlPropertyRef()
                                    .setName(attribute(r, "Name"))
                                    .setAlias(attribute(r, "Alias")))
                        .collect(Collectors.toList())));
    return entityType;
  }

  private static <T extends CsdlStructuralType> T structuralType(Element element, T type) {
    type.setName(attribute(element, "Name"));
    if (attribute(element, "BaseType") != null) {
      type.setBaseType(attribute(element, "BaseType"));
    }
    type.setAbstract(flag(element, "Abstract", false));
    type.setOpenType(flag(element, "OpenType", false));
    type.setProperties(
        children(element, "Property").map(ODataEdmProvider::property).collect(Collectors.toList()));
    type.setNavigationProperties(
        children(element, "NavigationProperty")
            .map(ODataEdmProvider::navigationProperty)
            .collect(Collectors.toList()));
    type.setAnnotations(annotations(element));
    return type;
  }

  private static CsdlProperty property(Element element) {
    String type = attribute(element, "Type");
    return new CsdlProperty()
        .setName(attribute(element, "Name"))
        .setType(itemType(type))
        .setCollection(isCollection(type))
        .setNullable(flag(element, "Nullable", true))
        .setMaxLength(number(element, "MaxLength"))
        .setPrecision(number(element, "Precision"))
        .setScale(scale(element))
        .setUnicode(flag(element, "Unicode", true))
        .setDefaultValue(attribute(element, "DefaultValue"))
        .setAnnotations(annotations(element));
  }

  private static CsdlNavigationProperty navigationProperty(Element element) {
    String type = attribute(element, "Type");
    CsdlNavigationProperty navigation =
        new CsdlNavigationProperty()
            .setName(attribute(element, "Name"))
            .setType(itemType(type))
            .setCollection(isCollection(type))
            .setPartner(attribute(element, "Partner"))
            .setContainsTarget(flag(element, "ContainsTarget", false))
            .setReferentialConstraints(
                children(element, "ReferentialConstraint")
                    .map(
                        r ->
                            new CsdlReferentialConstraint()
                                .setProperty(attribute(r, "Property"))
                                .setReferencedProperty(attribute(r, "ReferencedProperty")))
                    .collect(Collectors.toList()))
            .setAnnotations(annotations(element));
    if (attribute(element, "Nullable") != null) {
      navigation.setNullable(flag(element, "Nullable", true));
    }
    children(element, "OnDelete")
        .findFirst()
        .ifPresent(
            d ->
                navigation.setOnDelete(
                    new CsdlOnDelete()
                        .setAction(CsdlOnDeleteAction.valueOf(attribute(d, "Action")))));
    return navigation;
  }

  private static CsdlEnumType enumType(Element element) {
    CsdlEnumType enumType = new CsdlEnumType();
    if (attribute(element, "UnderlyingType") != null) {
      enumType.setUnderlyingType(attribute(element, "UnderlyingType"));
    }
    return enumType
        .setName(attribute(element, "Name"))
        .setFlags(flag(element, "IsFlags", false))
        .setMembers(
            children(element, "Member")
                .map(
                    m ->
                        new CsdlEnumMember()
                            .setName(attribute(m, "Name"))
                            .setValue(attribute(m, "Value"))
                            .setAnnotations(annotations(m)))
                .collect(Collectors.toList()))
        .setAnnotations(annotations(element));
  }

  private static CsdlTypeDefinition typeDefinition(Element element) {
    return new CsdlTypeDefinition()
        .setName(attribute(element, "Name"))
        .setUnderlyingType(attribute(element, "UnderlyingType"))
        .setMaxLength(number(element, "MaxLength"))
        .setPrecision(number(element, "Precision"))
        .setScale(scale(element))
        .setAnnotations(annotations(element));
  }

  private static CsdlTerm term(Element element) {
    String appliesTo = attribute(element, "AppliesTo");
    return new CsdlTerm()
        .setName(attribute(element, "Name"))
        .setType(attribute(element, "Type"))
        .setBaseTerm(attribute(element, "BaseTerm"))
        .setAppliesTo(appliesTo == null ? new ArrayList<>() : Arrays.asList(appliesTo.split("\\s+")))
        .setDefaultValue(attribute(element, "DefaultValue"))
        .setNullable(flag(element, "Nullable", true))
        .setMaxLength(number(element, "MaxLength"))
        .setPrecision(number(element, "Precision"))
        .setScale(scale(element))
        .setAnnotations(annotations(element));
  }

  private static <T extends CsdlOperation> T operation(Element element, T operation) {
    operation.setName(attribute(element, "Name"));
    operation.setBound(flag(element, "IsBound", false));
    operation.setEntitySetPath(attribute(element, "EntitySetPath"));
    operation.setParameters(
        children(element, "Parameter")
            .map(
                p -> {
                  String type = attribute(p, "Type");
                  return new CsdlParameter()
                      .setName(attribute(p, "Name"))
                      .setType(itemType(type))
                      .setCollection(isCollection(type))
                      .setNullable(flag(p, "Nullable", true))
                      .setMaxLength(number(p, "MaxLength"))
                      .setPrecision(number(p, "Precision"))
                      .setScale(scale(p))
                      .setAnnotations(annotations(p));
                })
            .collect(Collectors.toList()));
    children(element, "ReturnType")
        .findFirst()
        .ifPresent(
            r -> {
              String type = attribute(r, "Type");
              operation.setReturnType(
                  new CsdlReturnType()
                      .setType(itemType(type))
                      .setCollection(isCollection(type))
                      .setNullable(flag(r, "Nullable", true))
                      .setMaxLength(number(r, "MaxLength"))
                      .setPrecision(number(r, "Precision"))
                      .setScale(scale(r)));
            });
    operation.setAnnotations(annotations(element));
    return operation;
  }

  private static CsdlEntityContainer entityContainer(Element element) {
    CsdlEntityContainer container = new CsdlEntityContainer();
    container.setName(attribute(element, "Name"));
    if (attribute(element, "Extends") != null) {
      container.setExtendsContainer(attribute(element, "Extends"));
    }
    container.setEntitySets(
        children(element, "EntitySet")
            .map(
                s -> {
                  CsdlEntitySet set = new CsdlEntitySet();
                  set.setName(attribute(s, "Name"));
                  set.setType(attribute(s, "EntityType"));
                  set.setIncludeInServiceDocument(flag(s, "IncludeInServiceDocument", true));
                  set.setNavigationPropertyBindings(bindings(s));
                  set.setAnnotations(annotations(s));
                  return set;
                })
            .collect(Collectors.toList()));
    container.setSingletons(
        children(element, "Singleton")
            .map(
                s -> {
                  CsdlSingleton singleton = new CsdlSingleton();
                  singleton.setName(attribute(s, "Name"));
                  singleton.setType(attribute(s, "Type"));
                  singleton.setNavigationPropertyBindings(bindings(s));
                  singleton.setAnnotations(annotations(s));
                  return singleton;
                })
            .collect(Collectors.toList()));
    container.setActionImports(
        children(element, "ActionImport")
            .map(
                a ->
                    new CsdlActionImport()
                        .setName(attribute(a, "Name"))
                        .setAction(attribute(a, "Action"))
                        .setEntitySet(attribute(a, "EntitySet"))
                        .setAnnotations(annotations(a)))
            .collect(Collectors.toList()));
    container.setFunctionImports(
        children(element, "FunctionImport")
            .map(
                f ->
                    new CsdlFunctionImport()
                        .setName(attribute(f, "Name"))
                        .setFunction(attribute(f, "Function"))
                        .setEntitySet(attribute(f, "EntitySet"))
                        .setIncludeInServiceDocument(flag(f, "IncludeInServiceDocument", false))
                        .setAnnotations(annotations(f)))
            .collect(Collectors.toList()));
    container.setAnnotations(annotations(element));
    return container;
  }

  private static List<CsdlNavigationPropertyBinding> bindings(Element element) {
    return children(element, "NavigationPropertyBinding")
        .map(
            b ->
                new CsdlNavigationPropertyBinding()
                    .setPath(attribute(b, "Path"))
                    .setTarget(attribute(b, "Target")))
        .collect(Collectors.toList());
  }

  private static List<CsdlAnnotation> annotations(Element element) {
    return children(element, "Annotation")
        .map(
            a ->
                new CsdlAnnotation()
                    .setTerm(attribute(a, "Term"))
                    .setQualifier(attribute(a, "Qualifier"))
                    .setExpression(expression(a))
                    .setAnnotations(annotations(a)))
        .collect(Collectors.toList());
  }

  /** The value of an annotation or property value: a constant attribute or a child expression. */
  private static CsdlExpression expression(Element element) {
    for (ConstantExpressionType type : ConstantExpressionType.values()) {
      String value = attribute(element, type.name());
      if (value != null) {
        return new CsdlConstantExpression(type, value);
      }
    }
    for (String path : List.of("Path", "PropertyPath", "NavigationPropertyPath", "AnnotationPath")) {
      String value = attribute(element, path);
      if (value != null) {
        return path(path, value);
      }
    }
    return children(element, null)
        .filter(c -> !"Annotation".equals(c.getLocalName()))
        .findFirst()
        .map(ODataEdmProvider::expressionElement)
        .orElse(null);
  }

  private static CsdlExpression expressionElement(Element element) {
    String name = element.getLocalName();
    ConstantExpressionType constant = ConstantExpressionType.fromString(name);
    if (constant != null) {
      return new CsdlConstantExpression(constant, element.getTextContent().trim());
    }
    switch (name) {
      case "Path":
      case "PropertyPath":
      case "NavigationPropertyPath":
      case "AnnotationPath":
        return path(name, element.getTextContent().trim());
      case "Null":
        return new CsdlNull();
      case "Collection":
        return new CsdlCollection()
            .setItems(
                children(element, null)
                    .map(ODataEdmProvider::expressionElement)
                    .filter(e -> e != null)
                    .collect(Collectors.toList()));
      case "Record":
        return new CsdlRecord()
            .setType(attribute(element, "Type"))
            .setPropertyValues(
                children(element, "PropertyValue")
                    .map(
                        p ->
                            new CsdlPropertyValue()
                                .setProperty(attribute(p, "Property"))
                                .setValue(expression(p)))
                    .collect(Collectors.toList()))
            .setAnnotations(annotations(element));
      default:
        // other dynamic expressions (Apply, If, ...) are not read
        return null;
    }
  }

  private static CsdlExpression path(String kind, String value) {
    switch (kind) {
      case "PropertyPath":
        return new CsdlPropertyPath().setValue(value);
      case "NavigationPropertyPath":
        return new CsdlNavigationPropertyPath().setValue(value);
      case "AnnotationPath":
        return new CsdlAnnotationPath().setValue(value);
      default:
        return new CsdlPath().setValue(value);
    }
  }
}
