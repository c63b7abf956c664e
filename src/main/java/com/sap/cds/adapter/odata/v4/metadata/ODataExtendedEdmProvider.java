/*
 * Wraps a CsdlEdmProvider and forwards every call unchanged, except getFunctions for TopLevels.
 * When the wrapped EDM answers that name with null or an empty list, the wrapper builds three
 * bound overloads for each entity type of each schema the wrapped EDM lists, anew on every call.
 * Any other name, and TopLevels when the EDM declares it, gets the wrapped EDM's answer as is,
 * null included. Because getSchemas is forwarded too, the built overloads are found only by
 * looking the name up, never in the schema list.
 */
package com.sap.cds.adapter.odata.v4.metadata;

import java.util.ArrayList;
import java.util.List;

import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.provider.CsdlAction;
import org.apache.olingo.commons.api.edm.provider.CsdlActionImport;
import org.apache.olingo.commons.api.edm.provider.CsdlAliasInfo;
import org.apache.olingo.commons.api.edm.provider.CsdlAnnotations;
import org.apache.olingo.commons.api.edm.provider.CsdlComplexType;
import org.apache.olingo.commons.api.edm.provider.CsdlEdmProvider;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainer;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainerInfo;
import org.apache.olingo.commons.api.edm.provider.CsdlEntitySet;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlEnumType;
import org.apache.olingo.commons.api.edm.provider.CsdlFunction;
import org.apache.olingo.commons.api.edm.provider.CsdlFunctionImport;
import org.apache.olingo.commons.api.edm.provider.CsdlParameter;
import org.apache.olingo.commons.api.edm.provider.CsdlReturnType;
import org.apache.olingo.commons.api.edm.provider.CsdlSchema;
import org.apache.olingo.commons.api.edm.provider.CsdlSingleton;
import org.apache.olingo.commons.api.edm.provider.CsdlTerm;
import org.apache.olingo.commons.api.edm.provider.CsdlTypeDefinition;
import org.apache.olingo.commons.api.ex.ODataException;

/**
 * Extends an EDM with what the adapter's $apply support addresses but an EDM may not declare: the
 * hierarchy function {@code com.sap.vocabularies.Hierarchy.v1.TopLevels}, bound to the collection
 * of every entity type. An EDM that declares the function keeps its own declaration. Everything
 * else is the wrapped EDM's.
 */
public class ODataExtendedEdmProvider implements CsdlEdmProvider {

  /**
   * Compared with equals against the name Olingo asks for, so namespace and name must both match.
   */
  static final FullQualifiedName TOP_LEVELS =
      new FullQualifiedName("com.sap.vocabularies.Hierarchy.v1", "TopLevels");

  private final CsdlEdmProvider edm;

  /**
   * Private, so wrap is the only way to get an instance.
   */
  private ODataExtendedEdmProvider(CsdlEdmProvider edm) {
    this.edm = edm;
  }

  /** @return the EDM provider, extended */
  public static CsdlEdmProvider wrap(CsdlEdmProvider edm) {
    return new ODataExtendedEdmProvider(edm);
  }

  @Override
  public List<CsdlFunction> getFunctions(FullQualifiedName name) throws ODataException {
    List<CsdlFunction> functions = edm.getFunctions(name);
    // Example: a wrapped EDM with schema "S" holding entity types Books and Authors and no
    // TopLevels of its own yields six functions, three bound to a collection of S.Books and three
    // to a collection of S.Authors.
    if (TOP_LEVELS.equals(name) && (functions == null || functions.isEmpty())) {
      functions = new ArrayList<>();
      for (CsdlSchema schema : edm.getSchemas()) {
        for (CsdlEntityType entityType : schema.getEntityTypes()) {
          // The qualified type name, such as "S.Books", is used both for the collection parameters
          // and for the return type of each overload.
          String type = schema.getNamespace() + "." + entityType.getName();
          // One overload per set of optional parameters that a request may give.
          functions.add(topLevels(type, "Levels"));
          functions.add(topLevels(type, "Levels", "ExpandLevels"));
          functions.add(topLevels(type, "ExpandLevels"));
        }
      }
    }
    return functions;
  }

  /**
   * InputSet comes first because OData treats the first parameter of a bound function as its
   * binding parameter; here it is a non-nullable collection of the entity type. HierarchyNodes is
   * a second such collection, and HierarchyQualifier and NodeProperty are required strings.
   */
  private static CsdlFunction topLevels(String entityType, String... optionalParameters) {
    List<CsdlParameter> parameters = new ArrayList<>();
    parameters.add(parameter("InputSet", entityType, true, false));
    parameters.add(parameter("HierarchyNodes", entityType, true, false));
    parameters.add(parameter("HierarchyQualifier", string(), false, false));
    parameters.add(parameter("NodeProperty", string(), false, false));
    for (String optional : optionalParameters) {
      // Levels is typed Int64 and any other optional name String; optional parameters are single
      // values that may be null. Example: topLevels("S.Books", "Levels", "ExpandLevels") gives six
      // parameters, the four fixed ones, then Levels (Int64) and ExpandLevels (String).
      parameters.add(
          parameter(
              optional,
              optional.equals("Levels")
                  ? EdmPrimitiveTypeKind.Int64.getFullQualifiedName().getFullQualifiedNameAsString()
                  : string(),
              false,
              true));
    }
    CsdlFunction function = new CsdlFunction();
    function.setName(TOP_LEVELS.getName());
    function.setBound(true);
    function.setParameters(parameters);
    // The result is a non-nullable collection of the same entity type the function is bound to.
    function.setReturnType(
        new CsdlReturnType().setType(entityType).setCollection(true).setNullable(false));
    return function;
  }

  private static CsdlParameter parameter(
      String name, String type, boolean collection, boolean nullable) {
    return new CsdlParameter()
        .setName(name)
        .setType(type)
        .setCollection(collection)
        .setNullable(nullable);
  }

  /**
   * The qualified name of the String primitive, "Edm.String".
   */
  private static String string() {
    return EdmPrimitiveTypeKind.String.getFullQualifiedName().getFullQualifiedNameAsString();
  }

  /**
   * From here on each method returns the wrapped EDM's answer unchanged.
   */
  @Override
  public CsdlEnumType getEnumType(FullQualifiedName name) throws ODataException {
    return edm.getEnumType(name);
  }

  @Override
  public CsdlTypeDefinition getTypeDefinition(FullQualifiedName name) throws ODataException {
    return edm.getTypeDefinition(name);
  }

  @Override
  public CsdlEntityType getEntityType(FullQualifiedName name) throws ODataException {
    return edm.getEntityType(name);
  }

  @Override
  public CsdlComplexType getComplexType(FullQualifiedName name) throws ODataException {
    return edm.getComplexType(name);
  }

  @Override
  public List<CsdlAction> getActions(FullQualifiedName name) throws ODataException {
    return edm.getActions(name);
  }

  @Override
  public CsdlTerm getTerm(FullQualifiedName name) throws ODataException {
    return edm.getTerm(name);
  }

  @Override
  public CsdlEntitySet getEntitySet(FullQualifiedName container, String name)
      throws ODataException {
    return edm.getEntitySet(container, name);
  }

  @Override
  public CsdlSingleton getSingleton(FullQualifiedName container, String name)
      throws ODataException {
    return edm.getSingleton(container, name);
  }

  @Override
  public CsdlActionImport getActionImport(FullQualifiedName container, String name)
      throws ODataException {
    return edm.getActionImport(container, name);
  }

  @Override
  public CsdlFunctionImport getFunctionImport(FullQualifiedName container, String name)
      throws ODataException {
    return edm.getFunctionImport(container, name);
  }

  @Override
  public CsdlEntityContainerInfo getEntityContainerInfo(FullQualifiedName name)
      throws ODataException {
    return edm.getEntityContainerInfo(name);
  }

  @Override
  public List<CsdlAliasInfo> getAliasInfos() throws ODataException {
    return edm.getAliasInfos();
  }

  /**
   * Forwarded as is, so the TopLevels overloads built above do not appear in these schemas.
   */
  @Override
  public List<CsdlSchema> getSchemas() throws ODataException {
    return edm.getSchemas();
  }

  @Override
  public CsdlEntityContainer getEntityContainer() throws ODataException {
    return edm.getEntityContainer();
  }

  @Override
  public CsdlAnnotations getAnnotationsGroup(FullQualifiedName name, String qualifier)
      throws ODataException {
    return edm.getAnnotationsGroup(name, qualifier);
  }
}
