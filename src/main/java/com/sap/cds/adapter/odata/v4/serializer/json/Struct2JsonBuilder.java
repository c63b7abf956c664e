/*
 * Base builder that turns OData options ($select, $expand, metadata level, reference-only output,
 * omitted nulls) and an EDM structured type into the serializer lists of a Struct2Json. Subclasses
 * must set constants, metadata and contentType before calling the annotation and property methods,
 * which read those fields. createProperties derives primitive, stream and complex serializers and
 * then expanded navigation serializers, delegating nested structures to
 * NavigationProperty2JsonBuilder. The builder can stay attached to its Struct2Json, so navigation
 * keys that appear only in row data are turned into serializers at write time by
 * addDynamicExpandProperties.
 */
package com.sap.cds.adapter.odata.v4.serializer.json;

import com.sap.cds.adapter.odata.v4.serializer.json.api.Data2Json;
import com.sap.cds.adapter.odata.v4.serializer.json.api.PropertyInfo;
import com.sap.cds.adapter.odata.v4.serializer.json.options.NavigationProperty2JsonOptions;
import com.sap.cds.adapter.odata.v4.serializer.json.options.Struct2JsonOptions;
import com.sap.cds.adapter.odata.v4.serializer.json.primitive.String2Json;
import com.sap.cds.adapter.odata.v4.utils.ETagHelper;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.utils.StringUtils;
import com.sap.cds.services.utils.model.StreamUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.olingo.commons.api.IConstants;
import org.apache.olingo.commons.api.edm.EdmElement;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmStructuredType;
import org.apache.olingo.commons.api.edm.constants.EdmTypeKind;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.core.edm.primitivetype.EdmStream;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.queryoption.ExpandItem;
import org.apache.olingo.server.api.uri.queryoption.ExpandOption;
import org.apache.olingo.server.api.uri.queryoption.SelectItem;
import org.apache.olingo.server.api.uri.queryoption.SelectOption;
import org.apache.olingo.server.core.serializer.utils.ContextURLBuilder;
import org.apache.olingo.server.core.serializer.utils.ExpandSelectHelper;
import org.apache.olingo.server.core.uri.UriInfoImpl;
import org.apache.olingo.server.core.uri.queryoption.SelectItemImpl;
import org.apache.olingo.server.core.uri.queryoption.SelectOptionImpl;

public abstract class Struct2JsonBuilder {

	protected final Struct2JsonOptions options;
	protected final EdmStructuredType structType;
	protected IConstants constants;
	protected ServiceMetadata metadata;
	/**
	 * null means no $select restriction, which is how isSelected treats it.
	 */
	protected Set<String> selected = null;
	protected boolean hasExpand;
	/**
	 * The expand item for '*', if any; used for navigation properties without an item of their
	 * own.
	 */
	protected ExpandItem expandAll;
	protected String resourceName;
	protected ContentType contentType;
	protected boolean eTagRequired;
	protected String eTagProperty;

	protected Struct2JsonBuilder(Struct2JsonOptions options, EdmStructuredType structType) {
		super();
		this.options = options;
		this.structType = structType;
        // Null without a context URL; it is passed on when matching expand items to this type.
        resourceName = options.getContextURL() == null ? null : options.getContextURL().getEntitySetOrSingletonOrType();
	}

	protected EdmStructuredType structType() {
		return structType;
	}
	
	protected void addContextAnnotation(Struct2Json struct2json, boolean withETag) {
		if (!options.isODataMetadataNone()) {
			if (options.getContextURL() != null) {
				struct2json.context =  String2Json.constant(constants.getContext(), ContextURLBuilder.create(options.getContextURL()).toASCIIString());
				if (metadata.getServiceMetadataETagSupport() != null && metadata.getServiceMetadataETagSupport().getMetadataETag() != null) {
					struct2json.metadataEtag =String2Json.constant(constants.getMetadataEtag(), metadata.getServiceMetadataETagSupport().getMetadataETag());
				}
			}
	        // Both ETag fields are set only when metadata is not none, so under none no @etag
	        // serializer is created; withETag false forces a null property and no requirement.
	        eTagProperty = withETag?ETagHelper.getETagProperty(options.getGlobals(), structType):null;
	        eTagRequired = withETag && ETagHelper.hasETag(options.getGlobals(), structType);
		}
	}

    protected void createSelectList() {
        if (!ExpandSelectHelper.isAll(options.getSelect())) {
            selected = ExpandSelectHelper.getSelectedPropertyNames(options.getSelect().getSelectItems());
        }
    }

    protected void addTypeAnnotation(Struct2Json struct2json) {
        EdmStructuredType resolvedType = StructTypeHelper.resolveEntityType(metadata, structType, options.getDerivedTypeName());
        // Full metadata always writes @type; otherwise it needs metadata other than none and a
        // resolved type that differs from the declared one.
        if (options.isODataMetadataFull() || (!options.isODataMetadataNone() && !resolvedType.equals(structType))) {
            // set fully qualified name of the resolved structured type as string property
            struct2json.type = String2Json.constant(constants.getType(), "#" + resolvedType.getFullQualifiedName().getFullQualifiedNameAsString());
        }
    }
    
    protected void createProperties(Struct2Json struct2json) {
        // Reads eTagRequired and eTagProperty, so addContextAnnotation must run first for an @etag
        // to be written.
        struct2json.primitiveProperties = this.createPrimitiveAndComplexProperties(struct2json, structType, this.selected);
        struct2json.navigationProperties = createNavigationProperties();
    }
    
    /**
     * Called while writing, with row keys no serializer consumed. Each key naming a navigation
     * property gets a serializer carrying the parent's context URL, reference and auto-expand
     * settings, but no expand, select or count, and is removed from the set. The non-navigation
     * names left are merged into excludedProperties; on the first call the passed set itself
     * becomes that field. dynamicProperties is replaced on every call.
     */
    public void addDynamicExpandProperties(Struct2Json struct2json, Set<String> potentialDynamicProperties) {
    	struct2json.dynamicProperties =  new ArrayList<>();
        for(Iterator<String> it = potentialDynamicProperties.iterator(); it.hasNext();) {
        	String p = it.next();
        	if (this.structType.getNavigationPropertyNames().contains(p)) {
            	EdmElement navigationProperty = structType.getProperty(p);
                NavigationProperty2JsonOptions navOptions =  NavigationProperty2JsonOptions.
                                                             with(contentType,  options.getODataVersion(),  options.getGlobals(), options.getPreferenceApplied()).
                                                             contextURL(options.getContextURL()).
                                                             writeOnlyReferences(options.getWriteOnlyReferences()).
                                                             autoExpand(options.isAutoExpand()) .
                                                             build();
                struct2json.dynamicProperties.add(NavigationProperty2JsonBuilder.createNavigation(navigationProperty, contentType, navOptions, false));
        		it.remove();
            }
        }
        if(null == struct2json.excludedProperties) {
        	struct2json.excludedProperties = potentialDynamicProperties;
        } else {
        	struct2json.excludedProperties.addAll(potentialDynamicProperties);
        }
    }

	private List<Data2Json<Map<String, Object>>> createNavigationProperties() {
		List<Data2Json<Map<String, Object>>> navigationProperties = new ArrayList<>(structType.getNavigationPropertyNames().size());
		// The '*' item is looked up only when some expand is present.
		hasExpand = ExpandSelectHelper.hasExpand(options.getExpand());
		if (hasExpand)
		    expandAll = ExpandSelectHelper.getExpandAll(options.getExpand());					
		for (String navigationPropertyName : structType.getNavigationPropertyNames()) {
	        // A link is requested for every navigation property, expanded or not; whether one is
	        // written is up to the subclass.
	        addNavigationLink(navigationPropertyName);
		    if (hasExpand) {
		    	EdmElement navigationProperty = structType.getProperty(navigationPropertyName);
		        ExpandItem innerExpandItem = ExpandSelectHelper.getExpandItemBasedOnType(options.getExpand().getExpandItems(), navigationPropertyName, structType, resourceName);
		        ExpandOption innerExpandOption = null;
		        if (innerExpandItem != null) {
		            //If the expand path contains a property:
		            // -> ExpandItemInfo != null
		            // -> exandItemInfo has a Navigation path
		            //If the expand path is '*' or empty ({$expand=})
		            // -> ExpandItemInfo == null
		            innerExpandOption = innerExpandItem.getExpandOption();
		        } else if (expandAll != null) {
		            // A property expanded only through '*' takes that item's nested expand but, as
		            // below, no $count or $select of its own.
		            innerExpandOption = expandAll.getExpandOption();
		        } else {
		            // Not expanded by name or by '*', so it gets no serializer.
		            continue;
		        }
		        NavigationProperty2JsonOptions navOptions =  NavigationProperty2JsonOptions.with(contentType, options.getODataVersion(), options.getGlobals(), options.getPreferenceApplied()).
		                                                     contextURL(options.getContextURL()).
		                                                     expand(innerExpandOption).
		                                                     count(innerExpandItem==null?null:innerExpandItem.getCountOption()).
		                                                     countPath(innerExpandItem==null?false:innerExpandItem.hasCountPath()).
		                                                     select(innerExpandItem==null?null:innerExpandItem.getSelectOption()).
		                                                     writeOnlyReferences(options.getWriteOnlyReferences()).
		                                                     autoExpand(options.isAutoExpand()) .
		                                                     build();
		        navigationProperties.add(NavigationProperty2JsonBuilder.createNavigation(navigationProperty, contentType, navOptions, false));
		    }
		}
		return navigationProperties;
	}
    /**
     * returns the serializers of the selected primitive and complex properties of the given type
     */
    private List<Data2Json<Map<String, Object>> > createPrimitiveAndComplexProperties(Struct2Json struct2json, EdmStructuredType structType, Set<String> selected) {
    	// Capacity is twice the property count because full metadata can add a type serializer
    	// next to each value serializer.
    	List<Data2Json<Map<String, Object>>> properties = new ArrayList<>(2*structType.getPropertyNames().size());
        // The ETag serializer does not depend on $select or reference-only output.
        if (eTagRequired) 
        	struct2json.etag = String2Json.val(constants.getEtag(), (row) -> ETagHelper.getEtagValue(row, eTagProperty));
        for (String propertyName : structType.getPropertyNames()) {
            // Reference-only output writes no properties, and properties outside $select are
            // skipped.
            if (options.getWriteOnlyReferences() || !isSelected(selected, propertyName)) {
                continue;
            }
            PropertyInfo propertyInfo = PropertyInfo.from((EdmProperty) structType.getProperty(propertyName), options.isOmitNulls());
            if (options.isODataMetadataFull()) {
            	// Under full metadata the type serializer is added before the value serializer
            	// when the helper returns one.
            	Data2Json<Map<String, Object>> propertyMetaSerializer = StructTypeHelper.createPropertyMetaTypeSerializer(propertyInfo, options);
                if (propertyMetaSerializer != null) 
                	properties.add(propertyMetaSerializer);
            }
            // A stream property writes no value, only a media content type field named after the
            // property plus the suffix. Its value comes from the row element named by the model's
            // media-type element if one is set, else from a fixed media type in the model, and is
            // null when the row's stream value is null.
            if(propertyInfo.getType() == EdmStream.getInstance()) {
				String entityName = options.getEdmUtils().getCdsEntityName(structType);
		        CdsEntity entity = options.getGlobals().getModel().getEntity(entityName);
                CdsElement element = entity.findElement(propertyName).orElse(null);
                String mediaTypeElement = StreamUtils.getCoreMediaTypeElement(element);
                String mediaContentType = StreamUtils.getCoreMediaTypeValue(element);
   	            Function<Map<String, Object>, Object> contentTypeExtractor = row -> {
	            	Object media = row.get(propertyName);
	            	if( null != media) {
	            		if( !StringUtils.isEmpty(mediaTypeElement)){
	            			return row.get(mediaTypeElement);
	            		} else {
	            			return mediaContentType;
	            		}
	            	} else {
	            		return null;
	            	}
	            };
                properties.add(String2Json.val(propertyName  + constants.getMediaContentType(), contentTypeExtractor));
            } else if (propertyInfo.getType().getKind() == EdmTypeKind.COMPLEX) {
    		        	// A complex property is serialized through a navigation serializer with
    		        	// the complex flag set, and is left out if the builder returns null.
    		        	NavigationProperty2Json navProperty = createNavigationComplexType(propertyName);
    		        	if( null != navProperty) 	{		        	
    		        		properties.add(navProperty);
    		        	}
            } else {
                properties.add(StructTypeHelper.createPropertySerializer(propertyInfo, options));
            }

        }
	    return properties;
    }
    private NavigationProperty2Json createNavigationComplexType(String navigationPropertyName) {
    	EdmElement navigationProperty = structType.getProperty(navigationPropertyName);
        // The complex property receives the parent's whole expand option and a $select narrowed to
        // its own sub-paths, but no context URL.
        NavigationProperty2JsonOptions navOptions =  NavigationProperty2JsonOptions.with(contentType, options.getODataVersion(), options.getGlobals(), options.getPreferenceApplied()).
                                                     expand(options.getExpand()).
                                                     select(options.getSelect() == null ? null : getSelectOptionComplexType(navigationProperty)).
                                                     build();
        return NavigationProperty2JsonBuilder.createNavigation(navigationProperty, contentType, navOptions, true);
    }
    /**
     * Keeps '*' items and rewrites multi-segment paths that start with this property by dropping
     * the first segment. Example for Address with $select=Address/City,Name,*: the result holds
     * City and *, while Name is dropped. The result is null when nothing matches, e.g.
     * $select=Name.
     */
    private SelectOption getSelectOptionComplexType(EdmElement navigationProperty) {
        List<SelectItem> selItems = new ArrayList<>();
        SelectOptionImpl selOpt = null;
        for (SelectItem si : options.getSelect().getSelectItems()) {
	    	if(si.isStar()) {
	    			selItems.add(si);
	        } else {
                List<UriResource> segments = si.getResourcePath().getUriResourceParts();
                if (segments.size() > 1 && navigationProperty.getName().equals(segments.get(0).getSegmentValue())) {
                	SelectItemImpl selectItem = new SelectItemImpl ();
                    UriInfoImpl resourcePath = new UriInfoImpl();
                    segments.stream().skip(1).forEach(resourcePath::addResourcePart);
                    selectItem.setResourcePath(resourcePath);
                    selItems.add(selectItem);
                }
            }
        }
	    if(!selItems.isEmpty()) {
	    	selOpt = new SelectOptionImpl();
	    	selOpt.setSelectItems(selItems);
	    }		    
    	return selOpt;
    }
    
    ////// abstract methods //////////////////////////////////////////////////////////////////////////////////////////////
    protected abstract void addNavigationLink(String navigationPropertyName);
	////// helper methods ///////////////////////////////////////////////////////////////////////////////////////////////
    private static boolean isSelected(Set<String> selected, String propertyName) {
		// A null set means every property is selected.
		return selected == null || selected.contains(propertyName);
    }

}
