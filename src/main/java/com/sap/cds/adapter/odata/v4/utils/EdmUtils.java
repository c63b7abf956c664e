/*
 * Maps OData EDM metadata onto the CDS model that the request globals hold, and builds expand
 * trees from result data. It resolves binding targets and CDS names for entity types, including
 * paired parameterized-view types: a "...Parameters" type links to a "...Type" type through the
 * navigations "Set" and "Parameters". It finds the CDS action or function behind a URI resource,
 * with its return type and parameters, reducing arrayed types to their item types. The static
 * createExpand methods walk result rows and add an expand node for each non-null navigation value,
 * recursing through nested complex values and navigations. Instance methods read service metadata,
 * the model, the entity-name map and the application service from the globals passed at
 * construction.
 */
package com.sap.cds.adapter.odata.v4.utils;

import com.sap.cds.Result;
import com.sap.cds.adapter.odata.v4.CdsRequestGlobals;
import com.sap.cds.adapter.odata.v4.processors.request.CdsODataRequest;
import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsOperationNotFoundException;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.olingo.commons.api.edm.EdmBindingTarget;
import org.apache.olingo.commons.api.edm.EdmElement;
import org.apache.olingo.commons.api.edm.EdmEntityContainer;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmNavigationProperty;
import org.apache.olingo.commons.api.edm.EdmOperation;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmStructuredType;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.edm.constants.EdmTypeKind;
import org.apache.olingo.commons.core.edm.primitivetype.EdmStream;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceAction;
import org.apache.olingo.server.api.uri.UriResourceComplexProperty;
import org.apache.olingo.server.api.uri.UriResourceFunction;
import org.apache.olingo.server.api.uri.UriResourceKind;
import org.apache.olingo.server.api.uri.UriResourcePartTyped;
import org.apache.olingo.server.api.uri.UriResourcePrimitiveProperty;
import org.apache.olingo.server.api.uri.queryoption.ExpandOption;
import org.apache.olingo.server.core.deserializer.helper.ExpandTreeBuilder;
import org.apache.olingo.server.core.deserializer.helper.ExpandTreeBuilderImpl;

public class EdmUtils {
    /**
     * Name suffixes and navigation names that mark the two halves of a parameterized view:
     * "Parameters" ends the parameters type and names its navigation, "Type" ends the set type,
     * and "Set" names the navigation from the parameters type to the set type.
     */
    private static final String PARAMETERS = "Parameters";
    private static final String TYPE = "Type";
    private static final String SET = "Set";

    private final CdsRequestGlobals globals;

    public EdmUtils(CdsRequestGlobals globals) {
        this.globals = globals;
    }

    /**
     * @param entityType
     * @return The binding target for the {@code entityType}
     */
    public EdmBindingTarget getEdmBindingTarget(EdmEntityType entityType) {
        // Each branch assigns target inside its condition, so a match returns at once, and the
        // method falls through with null when nothing matches.
        EdmBindingTarget target = null;
        EdmEntityContainer container = globals.getServiceMetadata().getEdm().getEntityContainer();
        String entityTypeName = entityType.getName();
        // Lookup order is an entity set with the type's simple name, then a singleton, then (for a
        // parameters type only) the entity set named by the type without its suffix.
        if ((target = container.getEntitySet(entityTypeName)) != null) {
            return target;
        } else if ((target = container.getSingleton(entityTypeName)) != null) {
            return target;
        } else if (isParametersEntityType(entityType)) {
            // Strips "Parameters" from the simple name, e.g. "FooParameters" becomes "Foo", whose
            // entity set is then looked up; if that fails target stays null.
            entityTypeName = entityTypeName.substring(0, entityTypeName.length() - PARAMETERS.length());
            if ((target = container.getEntitySet(entityTypeName)) != null) {
                return target;
            }
        }
        return target;
    }

    /**
     * @param entityType
     * @return True if the entity type is a parameters entity
     */
    public boolean isParametersEntityType(EdmStructuredType entityType) {
        // Uses the fully qualified name, unlike getEdmBindingTarget which uses the simple name.
        String name = entityType.getFullQualifiedName().getFullQualifiedNameAsString();
        if (name.endsWith(PARAMETERS)) {
            EdmNavigationProperty setNavigation = entityType.getNavigationProperty(SET);
            if (setNavigation != null) {
                String setName = setNavigation.getType().getFullQualifiedName().getFullQualifiedNameAsString();
                // For ns.FooParameters whose "Set" navigation targets ns.FooType, "ns.FooType"
                // minus "Type" is "ns.Foo", a prefix of "ns.FooParameters", so the result is true;
                // a "Set" navigation to any other type gives false.
                if (setName.endsWith(TYPE) && name.startsWith(setName.substring(0, setName.length() - TYPE.length()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param entityType
     * @return True if the entity type is a non-parameters entity
     */
    public boolean isSetEntityType(EdmStructuredType entityType) {
        // Mirror of isParametersEntityType: e.g. ns.FooType whose "Parameters" navigation targets
        // ns.FooParameters is true, because "ns.Foo" is a prefix of "ns.FooType".
        String name = entityType.getFullQualifiedName().getFullQualifiedNameAsString();
        if (name.endsWith(TYPE)) {
            EdmNavigationProperty paramNavigation = entityType.getNavigationProperty(PARAMETERS);
            if (paramNavigation != null) {
                String paramName = paramNavigation.getType().getFullQualifiedName().getFullQualifiedNameAsString();
                if (paramName.endsWith(PARAMETERS)
                        && name.startsWith(paramName.substring(0, paramName.length() - PARAMETERS.length()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param entityType
     * @return The CDS name of the entity
     */
    public String getCdsEntityName(EdmStructuredType entityType) {
        // The set check runs first, so a set type loses its "Type" suffix, while a parameters type
        // cannot be mapped to a CDS entity and is rejected with INVALID_PARAMETERIZED_VIEW.
        String name = entityType.getFullQualifiedName().getFullQualifiedNameAsString();

        if (isSetEntityType(entityType)) {
            name = name.substring(0, name.length() - TYPE.length());
        } else if (isParametersEntityType(entityType)) {
            throw new ErrorStatusException(CdsErrorStatuses.INVALID_PARAMETERIZED_VIEW);
        }
        // The globals map translates EDM names to CDS names; names it lacks are returned
        // unchanged, so the EDM and CDS names are assumed equal.
        String cdsName = globals.getCdsEntityNames().get(name);
        if (cdsName != null) {
            name = cdsName;
        }
        return name;
    }

    /**
     * @param type
     * @return The {@code CdsEntity} or {@code CdsStructuredType} corresponding to the EDM type
     */
    public CdsStructuredType findStructuredType(EdmType type) {
        // Entity types go through getCdsEntityName, so a parameters type throws here too; complex
        // types are looked up by their fully qualified name; any other kind returns null.
        if (type.getKind() == EdmTypeKind.ENTITY) {
            String entityName = getCdsEntityName((EdmEntityType) type);
            return globals.getModel().getEntity(entityName);
        } else if (type.getKind() == EdmTypeKind.COMPLEX) {
            String structName = type.getFullQualifiedName().getFullQualifiedNameAsString();
            return globals.getModel().getStructuredType(structName);
        }
        return null;
    }

    /**
     * @param resource
     * @return The action or function {@code EdmOperation} for the resource
     */
    public EdmOperation getEdmOperation(UriResource resource) {
        // Only action and function segments carry an operation; any other segment kind fails with
        // UNEXPECTED_URI_RESOURCE naming that kind.
        if (resource.getKind() == UriResourceKind.action) {
            return ((UriResourceAction) resource).getAction();
        } else if (resource.getKind() == UriResourceKind.function) {
            return ((UriResourceFunction) resource).getFunction();
        }
        throw new ErrorStatusException(CdsErrorStatuses.UNEXPECTED_URI_RESOURCE, resource.getKind());
    }

    /**
     * @param request
     * @return The CDS operation for the request
     */
    public CdsDefinition getCdsOperation(CdsODataRequest request) {
        // The operation comes from the last typed URI segment, so a bound operation is looked up
        // by name on the request's last entity.
        EdmOperation operation = getEdmOperation(request.getLastTypedResource());
        if (operation.getKind() == EdmTypeKind.ACTION) {
            if (operation.isBound()) {
                return request.getLastEntity().getAction(operation.getName());
            } else {
                // Unbound actions are searched in the application service by name; the first match
                // wins and no match throws CdsOperationNotFoundException.
                CdsService service = globals.getApplicationService().getDefinition();
                return service.actions().filter(a -> a.getName().equals(operation.getName())).findFirst().orElseThrow(
                        () -> new CdsOperationNotFoundException(CdsKind.ACTION, operation.getName(), service));
            }
        } else if (operation.getKind() == EdmTypeKind.FUNCTION) {
            if (operation.isBound()) {
                return request.getLastEntity().getFunction(operation.getName());
            } else {
                // Same search as for unbound actions, over the service's functions.
                CdsService service = globals.getApplicationService().getDefinition();
                return service.functions().filter(a -> a.getName().equals(operation.getName())).findFirst().orElseThrow(
                        () -> new CdsOperationNotFoundException(CdsKind.FUNCTION, operation.getName(), service));
            }
        }
        return null;
    }

    /**
     * @param operation
     * @return The type of the CDS operation
     */
    public CdsType getCdsOperationReturnType(CdsDefinition operation) {
        // Actions give an Optional return type and functions a direct one; stripArrayed then turns
        // "array of X" into X, and a definition that is neither stays null.
        CdsType type = null;
        if (operation instanceof CdsAction) {
            type = operation.as(CdsAction.class).returnType().orElse(null);
        } else if (operation instanceof CdsFunction) {
            type = operation.as(CdsFunction.class).getReturnType();
        }
        return stripArrayed(type);
    }

    /**
     * @param operation
     * @return The return declaration of the CDS operation, with its annotations (null if none)
     */
    public CdsParameter getCdsOperationReturn(CdsDefinition operation) {
        // Unlike getCdsOperationReturnType, this returns the whole return declaration with its
        // annotations and does not strip arrayed types.
        if (operation instanceof CdsAction) {
            return operation.as(CdsAction.class).returns().orElse(null);
        } else if (operation instanceof CdsFunction) {
            return operation.as(CdsFunction.class).returns().orElse(null);
        }
        return null;
    }

    /**
     * @param operation
     * @return True if the operation returns an EDM stream
     */
    public static boolean hasStreamReturnType(EdmOperation operation) {
        // An operation with no return type counts as not returning a stream.
        return operation.getReturnType() != null && operation.getReturnType().getType() instanceof EdmStream;
    }

    /**
     * @param operation
     * @return The parameters of the CDS operation (empty of none)
     */
    public Map<String, CdsType> getCdsOperationParameters(CdsDefinition operation) {
        // Starts empty, so a definition that is neither action nor function yields an empty map.
        Stream<CdsParameter> parameters = Stream.empty();
        if (operation instanceof CdsAction) {
            parameters = operation.as(CdsAction.class).parameters();
        } else if (operation instanceof CdsFunction) {
            parameters = operation.as(CdsFunction.class).parameters();
        }

        Map<String, CdsType> parameterMap = new HashMap<>();
        // Parameter types are reduced to item types. In the HashMap, declaration order is lost and
        // a repeated name keeps its last type.
        parameters.forEach(p -> parameterMap.put(p.getName(), stripArrayed(p.getType())));
        return parameterMap;
    }

    private CdsType stripArrayed(CdsType type) {
        // Recurses so nested arrays reduce to the innermost item type; null passes through
        // unchanged.
        if (type != null && type.isArrayed()) {
            return stripArrayed(type.as(CdsArrayedType.class).getItemsType());
        }
        return type;
    }

    /**
     * @param resource
     * @return The EDM property (empty of none)
     */
    public Optional<EdmProperty> getEdmProperty(UriResourcePartTyped resource) {
        // Only primitive and complex property segments yield a property; navigation, entity-set
        // and other segments give empty.
        if (resource instanceof UriResourcePrimitiveProperty) {
            return Optional.of(((UriResourcePrimitiveProperty) resource).getProperty());
        } else if (resource instanceof UriResourceComplexProperty) {
            return Optional.of(((UriResourceComplexProperty) resource).getProperty());
        } else {
            return Optional.empty();
        }
    }

    /**
     * @param edmProperty
     * @return True if the property is an EDM stream
     */
    public static boolean isEdmStream(Optional<EdmProperty> edmProperty) {
        if (edmProperty.isPresent()) {
            return edmProperty.get().getType() instanceof EdmStream;
        } else {
            return false;
        }
    }

    /**
     * @param uriInfo
     * @return True if the request has an $apply query option
     */
    public static boolean hasApply(UriInfo uriInfo) {
        // A null uriInfo counts as having no $apply.
        return uriInfo != null && uriInfo.getApplyOption() != null;
    }

    /**
     * Constructs an expand from a result set.
     * 
     * @param type EDM type of the result
     * @param entityRows
     * @return the expand
     */
    public static ExpandOption createExpand(EdmStructuredType type, Result entityRows) {
        // All rows write into the one builder, so the expand tree reflects the navigation values
        // found across every row.
        ExpandTreeBuilder expand = ExpandTreeBuilderImpl.create();

        traverseRows(type, entityRows.list(), expand);

        return expand.build();
    }

    /**
     * Constructs an expand from a row.
     * 
     * @param type EDM type of the result
     * @param row
     * @return the expand
     */
    public static ExpandOption createExpand(EdmStructuredType type, Map<?, ?> row) {
        ExpandTreeBuilder expand = ExpandTreeBuilderImpl.create();

        traverseRow(type, row, expand);

        return expand.build();
    }

    private static void traverseRows(EdmStructuredType type,
            List<?> result,
            ExpandTreeBuilder expand) {
        // Each element must be a Map; any other element type fails with a ClassCastException.
        result.forEach(row -> traverseRow(type, (Map<?, ?>) row, expand));
    }

    private static void traverseRow(EdmStructuredType type, Map<?, ?> entityRow,
            ExpandTreeBuilder expand) {

        // Only navigations whose value is present and non-null in the row become expand nodes, so
        // the tree mirrors the data rather than the full model.
        List<String> navigationPropertyNames = type.getNavigationPropertyNames();
        for (String navigationPropertyName : navigationPropertyNames) {
            Object navigationValue = entityRow.get(navigationPropertyName);
            if (navigationValue != null) {
                EdmNavigationProperty navigationProperty = type.getNavigationProperty(navigationPropertyName);
                followNavigation(navigationProperty, navigationValue, expand);
            }
        }

        // Complex properties add no expand node themselves; they pass the same builder down, so
        // navigations inside a complex value attach at the current level.
        for (String propertyName : type.getPropertyNames()) {
            EdmElement property = type.getProperty(propertyName);

            EdmType propertyType = property.getType();
            if (propertyType.getKind() == EdmTypeKind.COMPLEX) {
                if (property.isCollection()) {
                    // A complex collection is walked like a list of rows; a missing or null value
                    // is skipped.
                    List<?> complexValues = (List<?>) entityRow.get(propertyName);
                    if (null != complexValues) {
                        traverseRows((EdmStructuredType) propertyType, complexValues, expand);
                    }
                    continue;
                } else {
                    // A single complex value must be a Map and is walked as one row.
                    Map<?, ?> complexValue = (Map<?, ?>) entityRow.get(propertyName);
                    if (null != complexValue) {
                        traverseRow((EdmStructuredType) propertyType, complexValue, expand);
                    }
                }
            }
        }
    }

    private static void followNavigation(EdmNavigationProperty navigationProperty, Object navigationValue,
            ExpandTreeBuilder expand) {
        // The child node is created before recursion, so nested navigations of the target hang
        // below it; a null builder propagates as null.
        ExpandTreeBuilder childExpand = expand != null ? expand.expand(navigationProperty) : null;

        EdmEntityType edmEntityType = navigationProperty.getType();

        // A collection navigation also accepts a single value, which is wrapped in a one-element
        // list.
        if (navigationProperty.isCollection()) {
            List<?> navigationValueList;
            if (navigationValue instanceof List) {
                navigationValueList = (List<?>) navigationValue;
            } else {
                navigationValueList = Arrays.asList(navigationValue);
            }

            traverseRows(edmEntityType, navigationValueList, childExpand);
        } else {
            // A single-valued navigation must hold a Map.
            traverseRow(edmEntityType, (Map<?, ?>) navigationValue, childExpand);
        }
    }

}
