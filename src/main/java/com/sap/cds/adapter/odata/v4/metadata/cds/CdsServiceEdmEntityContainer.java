/*
 * Presents a CDS service to Olingo as a CSDL entity container whose members are built on demand.
 * The constructor indexes the service's included entities, actions and functions by EDM name and
 * clears the lists held by the superclass. The overridden getters then answer from those indexes.
 * Entities marked singleton become CsdlSingleton and all others become CsdlEntitySet, so one
 * entity index serves both kinds of getter. All three builders share one cache keyed by CDS
 * definition, so a lookup by name and a full listing return the same CSDL object.
 */
package com.sap.cds.adapter.odata.v4.metadata.cds;

import com.sap.cds.adapter.odata.v4.utils.ElementUtils;
import com.sap.cds.adapter.odata.v4.utils.mapper.EdmxFlavourMapper;
import com.sap.cds.adapter.odata.v4.utils.mapper.EdmxFlavourMapper.EdmxFlavour;
import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.services.utils.model.CdsAnnotations;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.olingo.commons.api.edm.provider.CsdlActionImport;
import org.apache.olingo.commons.api.edm.provider.CsdlBindingTarget;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainer;
import org.apache.olingo.commons.api.edm.provider.CsdlEntitySet;
import org.apache.olingo.commons.api.edm.provider.CsdlFunctionImport;
import org.apache.olingo.commons.api.edm.provider.CsdlNamed;
import org.apache.olingo.commons.api.edm.provider.CsdlNavigationPropertyBinding;
import org.apache.olingo.commons.api.edm.provider.CsdlSingleton;

class CdsServiceEdmEntityContainer extends CsdlEntityContainer {

  static final String ENTITY_CONTAINER_NAME = "EntityContainer";

  private final EdmxFlavour flavour;
  private final EdmxFlavourMapper flavourMapper;
  /**
   * Keyed by EDM name; insertion order fixes the order of the list getters, and a later entry with
   * the same name replaces an earlier one.
   */
  private final Map<String, CdsEntity> entityLookup = new LinkedHashMap<>();
  private final Map<String, CdsAction> actionLookup = new LinkedHashMap<>();
  private final Map<String, CdsFunction> functionLookup = new LinkedHashMap<>();
  /**
   * Holds entity sets, singletons, action imports and function imports together, because they are
   * all keyed by their CDS definition.
   */
  private final Map<CdsDefinition, CsdlNamed> cached = new HashMap<>();

  CdsServiceEdmEntityContainer(
      CdsService service, EdmxFlavour flavour, EdmxFlavourMapper flavourMapper) {
    this.flavour = flavour;
    this.flavourMapper = flavourMapper;

    service
        .entities()
        .filter(CdsServiceEdmUtils::isIncludedEntitySet)
        .forEach(e -> entityLookup.put(CdsServiceEdmUtils.name(e), e));
    service.actions().forEach(a -> actionLookup.put(CdsServiceEdmUtils.name(a), a));
    service.functions().forEach(f -> functionLookup.put(CdsServiceEdmUtils.name(f), f));

    setName(ENTITY_CONTAINER_NAME);
    // The superclass lists are left empty; every getter below is overridden to compute its result
    // from the lookup maps.
    setEntitySets(null);
    setSingletons(null);
    setActionImports(null);
    setFunctionImports(null);
  }

  @Override
  public CsdlEntitySet getEntitySet(String name) {
    CdsEntity entity = entityLookup.get(name);
    // A name that belongs to a singleton yields null here, since singletons are served only by
    // getSingleton.
    if (entity != null && !CdsAnnotations.SINGLETON.isTrue(entity)) {
      return (CsdlEntitySet) buildBindingTarget(entity);
    }
    return null;
  }

  @Override
  public List<CsdlEntitySet> getEntitySets() {
    return entityLookup.values().stream()
        .filter(e -> !CdsAnnotations.SINGLETON.isTrue(e))
        .map(e -> (CsdlEntitySet) buildBindingTarget(e))
        .toList();
  }

  @Override
  public CsdlSingleton getSingleton(String name) {
    CdsEntity entity = entityLookup.get(name);
    if (entity != null && CdsAnnotations.SINGLETON.isTrue(entity)) {
      return (CsdlSingleton) buildBindingTarget(entity);
    }
    return null;
  }

  @Override
  public List<CsdlSingleton> getSingletons() {
    return entityLookup.values().stream()
        .filter(CdsAnnotations.SINGLETON::isTrue)
        .map(e -> (CsdlSingleton) buildBindingTarget(e))
        .toList();
  }

  /**
   * Builds the binding target once per entity and then reuses it from the cache. For parameterized
   * entities the type gets a "Parameters" suffix, and navigation bindings are routed through
   * "Set/".
   */
  private CsdlBindingTarget buildBindingTarget(CdsEntity entity) {
    return (CsdlBindingTarget)
        cached.computeIfAbsent(
            entity,
            e -> {
              boolean isParameterized = CdsServiceEdmUtils.isParameterized(entity);
              CsdlBindingTarget bindingTarget;
              if (CdsAnnotations.SINGLETON.isTrue(entity)) {
                bindingTarget = new CsdlSingleton();
              } else {
                bindingTarget = new CsdlEntitySet();
              }
              bindingTarget.setName(CdsServiceEdmUtils.name(entity));
              bindingTarget.setType(
                  CdsServiceEdmUtils.fqn(entity) + (isParameterized ? "Parameters" : ""));
              flavourMapper
                  .createMappings(entity)
                  .forEach(
                      mapping -> {
                        // Association mappings whose target is an included entity set get a
                        // binding to that target's EDM name. The target is resolved relative to
                        // this entity.
                        if (CdsServiceEdmUtils.isIncludedEntitySetAssociation(
                            mapping.getTargetElement())) {
                          CsdlNavigationPropertyBinding binding =
                              new CsdlNavigationPropertyBinding();
                          binding.setPath(
                              (isParameterized ? "Set/" : "") + mapping.getEdmxName());
                          binding.setTarget(
                              CdsServiceEdmUtils.name(
                                  CdsServiceEdmUtils.target(entity, mapping.getTargetElement())));
                          bindingTarget.getNavigationPropertyBindings().add(binding);
                        } else if (flavour == EdmxFlavour.X4
                            && mapping.getRootElement().getType().isStructured()) {
                          // structured elements keep their nested associations as bindings
                          String elementName = mapping.getRootElement().getName();
                          // The root element is read as a structured type, and all associations
                          // nested in it, at any depth, are collected by path.
                          CdsStructuredType type =
                              mapping.getRootElement().getType().as(CdsStructuredType.class);
                          ElementUtils.recursiveElements(type, a -> a.getType().isAssociation())
                              .forEach(
                                  (path, assoc) -> {
                                    CsdlNavigationPropertyBinding assocBinding =
                                        new CsdlNavigationPropertyBinding();
                                    // Nested paths use dots, which become slashes under the
                                    // element name: element "address" with path "geo.country"
                                    // gives "address/geo/country".
                                    assocBinding.setPath(elementName + "/" + path.replace('.', '/'));
                                    assocBinding.setTarget(
                                        CdsServiceEdmUtils.name(
                                            CdsServiceEdmUtils.target(null, assoc)));
                                    bindingTarget
                                        .getNavigationPropertyBindings()
                                        .add(assocBinding);
                                  });
                        }
                      });
              // Parameterized entities also get a binding from "Set/Parameters" back to their own
              // entity set name.
              if (isParameterized) {
                CsdlNavigationPropertyBinding parametersBinding =
                    new CsdlNavigationPropertyBinding();
                parametersBinding.setPath("Set/Parameters");
                parametersBinding.setTarget(CdsServiceEdmUtils.name(entity));
                bindingTarget.getNavigationPropertyBindings().add(parametersBinding);
              }
              return bindingTarget;
            });
  }

  @Override
  public CsdlActionImport getActionImport(String name) {
    CdsAction action = actionLookup.get(name);
    if (action != null) {
      return buildActionImport(action);
    }
    return null;
  }

  @Override
  public List<CsdlActionImport> getActionImports(String name) {
    // A missing action gives an empty list rather than a list holding null.
    return Stream.ofNullable(getActionImport(name)).toList();
  }

  @Override
  public List<CsdlActionImport> getActionImports() {
    // Follows the insertion order of actionLookup and reuses the cached imports.
    return actionLookup.values().stream().map(this::buildActionImport).toList();
  }

  private CsdlActionImport buildActionImport(CdsAction action) {
    return (CsdlActionImport)
        cached.computeIfAbsent(
            action,
            a -> {
              CsdlActionImport actionImport = new CsdlActionImport();
              actionImport.setAction(CdsServiceEdmUtils.fqn(action));
              actionImport.setName(CdsServiceEdmUtils.name(action));
              // Only an entity return type links the import to an entity set, named by that
              // entity's EDM name; other return types leave it unset.
              action
                  .returnType()
                  .filter(r -> r.getKind() == CdsKind.ENTITY)
                  .map(r -> CdsServiceEdmUtils.name(r))
                  .ifPresent(actionImport::setEntitySet);
              return actionImport;
            });
  }

  @Override
  public CsdlFunctionImport getFunctionImport(String name) {
    CdsFunction function = functionLookup.get(name);
    if (function != null) {
      return buildFunctionImport(function);
    }
    return null;
  }

  @Override
  public List<CsdlFunctionImport> getFunctionImports(String name) {
    return Stream.ofNullable(getFunctionImport(name)).toList();
  }

  @Override
  public List<CsdlFunctionImport> getFunctionImports() {
    // Follows the insertion order of functionLookup, so the order matches the service's functions.
    return functionLookup.values().stream().map(this::buildFunctionImport).toList();
  }

  private CsdlFunctionImport buildFunctionImport(CdsFunction function) {
    return (CsdlFunctionImport)
        cached.computeIfAbsent(
            function,
            f -> {
              CsdlFunctionImport functionImport = new CsdlFunctionImport();
              functionImport.setFunction(CdsServiceEdmUtils.fqn(function));
              functionImport.setName(CdsServiceEdmUtils.name(function));
              // As with actions, only an entity return type sets the entity set; scalar or
              // structured results leave it unset.
              if (function.getReturnType().getKind() == CdsKind.ENTITY) {
                functionImport.setEntitySet(CdsServiceEdmUtils.name(function.getReturnType()));
              }
              return functionImport;
            });
  }
}
