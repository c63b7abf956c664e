/*
 * Turns struct options and an entity type into an Entity2Json serializer, either for the root
 * level or for a nested entity. create first sets the inherited constants and metadata. It then
 * builds the select list, the context annotation, the entity id, the type annotation and, unless
 * only references are written, the property serializers, in that order. Key predicates and entity
 * ids are computed lazily per row at write time and cached in maps held by the Entity2Json, so
 * @id, navigation links and key predicates of the same row share one computation.
 */
package com.sap.cds.adapter.odata.v4.serializer.json;

import com.sap.cds.adapter.odata.v4.processors.response.ResultSetProcessor;
import com.sap.cds.adapter.odata.v4.serializer.json.options.Struct2JsonOptions;
import com.sap.cds.adapter.odata.v4.serializer.json.primitive.String2Json;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.Function;

import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmStructuredType;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.server.core.serializer.utils.ExpandSelectHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Entity2JsonBuilder extends Struct2JsonBuilder {
	private static final Logger logger = LoggerFactory.getLogger(Entity2JsonBuilder.class);
    private boolean keysAreSelected = true;
    

    private Entity2Json entity2json;

    protected Entity2JsonBuilder(Struct2JsonOptions options, EdmStructuredType entityType) {
        super(options, entityType);
    }
    
    public static Entity2Json createRoot(Struct2JsonOptions options, EdmStructuredType entityType, ContentType contentType) {
        Entity2JsonBuilder builder = new Entity2JsonBuilder(options, entityType);
        return builder.create(contentType, true);
    }

    public static Entity2Json createNested(Struct2JsonOptions options, EdmStructuredType entityType, ContentType contentType) {
        Entity2JsonBuilder builder = new Entity2JsonBuilder(options, entityType);
        return builder.create(contentType, false);
    }

    @Override
    protected EdmEntityType structType() {
        return (EdmEntityType) structType;
    }

    private Entity2Json create(ContentType contentType, boolean isRootLevel) {
        this.contentType = contentType;
        // constants and metadata must be set before the annotation and property steps below, which
        // read them.
        this.constants = options.getConstants();
        this.metadata = options.getGlobals().getServiceMetadata();
        entity2json = new Entity2Json();
        entity2json.isRootLevel = isRootLevel;
		// The lambda defers key computation to serialization, when a row is available, and goes
		// through the cache.
		entity2json.keyPredicate =  (row) -> getOrCreateKeyPredicate(row);
        entity2json.isAutoExpand = options.isAutoExpand();        
        entity2json.isOpenType = structType.isOpenType();
        // Must run before calculateEntityId, which reads keysAreSelected, and before
        // createProperties, which filters by the selected set.
        createSelectList();
        addContextAnnotation(entity2json, true);
        calculateEntityId();
        addTypeAnnotation(entity2json);
        // Reference-only output returns without property serializers and without setting builder,
        // so Struct2Json never attempts dynamic expansion for it.
        if (options.getWriteOnlyReferences()) {
            return entity2json;
        }
        createProperties(entity2json);
        // the builder is set only after all properties are created
        entity2json.builder = this;
        return entity2json;
    }

    @Override
    protected void addTypeAnnotation(Struct2Json entity2json) {
        EdmStructuredType resolvedType = StructTypeHelper.resolveEntityType(metadata, structType, options.getDerivedTypeName());
        // && binds tighter than ||, so full metadata always writes @type; otherwise it needs
        // metadata other than none and a resolved type that differs.
        if (options.isODataMetadataFull() || !options.isODataMetadataNone() && !resolvedType.equals(structType)) {
            // set fully qualified name of the resolved structured type as string property
            entity2json.type = String2Json.constant(constants.getType(), "#" + resolvedType.getFullQualifiedName().getFullQualifiedNameAsString());
        }
    }

    @Override
    protected void createSelectList() {
        // Example for a type keyed by ID: with $select=Name, selected is {Name}, add("ID") returns
        // true and the flag becomes false; with $select=ID,Name, add returns false and the flag
        // stays true. Once false it stays false across keys.
        if (!ExpandSelectHelper.isAll(options.getSelect())) {
            selected = ExpandSelectHelper.getSelectedPropertyNames(options.getSelect().getSelectItems());
            if (!selected.isEmpty()) {
                //We always have to add the Key properties if not all are already part of selected items
                for (String key : structType().getKeyPredicateNames())
                    keysAreSelected = !selected.add(key) && keysAreSelected;
            }
        }
    }

    private void calculateEntityId() {
        // @id is written under full metadata, for reference-only output, or under non-none
        // metadata when some key was not requested in $select.
        if (options.isODataMetadataFull() || options.getWriteOnlyReferences() || (!options.isODataMetadataNone() && !keysAreSelected)) {
            entity2json.id = String2Json.val(options.getConstants().getId(),  (row) -> getOrCreateId(row));
        }
    }


    @Override
    protected void addNavigationLink(String navigationPropertyName) {
        if (options.isODataMetadataFull()) {
        	// The link value is the entity id plus "/" and the navigation name, and the field name
        	// is the navigation name plus the navigation-link suffix.
        	String2Json<Map<String, Object>> navigationLinkProperty = String2Json.val(navigationPropertyName + constants.getNavigationLink(), (row) -> getOrCreateId(row) + "/" + navigationPropertyName);
            if (entity2json.navigationLinkProperties == null) 
            	entity2json.navigationLinkProperties = new ArrayList<>(structType.getNavigationPropertyNames().size());
            entity2json.navigationLinkProperties.add(navigationLinkProperty);
        }
    }
	/**
	 * Memoizes the provider result per row map in calculated; lookup relies on the row map's
	 * equals and hashCode, and a null result is not cached, so it is recomputed each time.
	 */
	private static String getOrCreate(Map<String, Object> row, Function<Map<String,Object>, String> provider, Map<Map<String, Object>, String> calculated) {
		String value = calculated.get(row);
        if (value == null) {
        	value = provider.apply(row);
        	calculated.put(row, value);
        }
        return value;
	}    
	public String getOrCreateKeyPredicate(Map<String, Object> row) {
		return getOrCreate(row, 
				           (r) -> ResultSetProcessor.getEntityId(structType(), r),
						   entity2json.calculatedKeyPredicate);
	}	
	/**
	 * Resolves the binding target once and stores it on entity2json. Without one, the id is the
	 * context URL's entity set, singleton or type name (else the type name) plus the key
	 * predicate, and is not cached. With one, it is the target name plus the cached key predicate,
	 * checked by URI parsing; a target Books with key predicate (1) gives Books(1). A syntax error
	 * is logged and yields "<error>".
	 */
	public String getOrCreateId(Map<String, Object> row) {
		if(entity2json.bindingTarget == null) 
			entity2json.bindingTarget = options.getEdmUtils().getEdmBindingTarget(structType());
        if (entity2json.bindingTarget == null) {
			String keyPredicate = ResultSetProcessor.getEntityId(structType(), row);
			String singletonOrTypeName = options.getContextURL() == null ? null : options.getContextURL().getEntitySetOrSingletonOrType();
			String entitySetName= (singletonOrTypeName == null? structType.getName(): singletonOrTypeName);
			return entitySetName + keyPredicate;
		}
        return getOrCreate(row, 
			           (r) -> {
					        try {
					        	return new URI(entity2json.bindingTarget.getName() + getOrCreateKeyPredicate(row)).toASCIIString();
							} catch (URISyntaxException e) {
								logger.error("Failed to create URI of entity", e);
								return "<error>";
							}
					   },
					   entity2json.calculatedId);

	}

}
