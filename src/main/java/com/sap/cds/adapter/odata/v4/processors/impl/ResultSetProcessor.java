/*
 * Converts CDS query Result rows into Olingo data objects: entity collections, single entities
 * with their expand trees, primitive values and collections, and complex values and complex
 * collections. Entity and complex conversions hand field mapping to PayloadProcessor, while
 * primitive values go through TypeConverterUtils to match the target EDM type. All methods are
 * static and keep no state between calls. Methods that need one row read it with result.single(),
 * and the collection methods walk result.list().
 */
package com.sap.cds.adapter.odata.v4.processors.impl;

import com.sap.cds.Result;
import com.sap.cds.adapter.odata.v4.exception.CdsProviderException;
import com.sap.cds.adapter.odata.v4.utils.TypeConverterUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.olingo.commons.api.data.ComplexValue;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.commons.api.edm.EdmComplexType;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.core.deserializer.helper.ExpandTreeBuilder;
import org.apache.olingo.server.core.deserializer.helper.ExpandTreeBuilderImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultSetProcessor {
	
	/**
	 * This is the row key holding a function's primitive result. toPrimitiveProperty reads it only
	 * when isFunctionOrAction is true.
	 */
	public static final String PRIMITIVE = "primitive";
	/**
	 * class Logger.
	 */
	static final Logger logger = LoggerFactory.getLogger(ResultSetProcessor.class);
	
	/**
	 * 
	 * @param name
	 * @param edmEntityType
	 * @param result
	 * @param locale
	 * @param serviceMetadata
	 * @return EntityCollection
	 * @throws CdsProviderException 
	 */
	public static EntityCollection toEntityCollection(final String name, final EdmEntityType edmEntityType, 
			final Result result, final Locale locale, final ServiceMetadata serviceMetadata) 
					throws CdsProviderException {
		EntityCollection entitySet = new EntityCollection();
		// A null name falls back to the entity type's name; every row of the result becomes one
		// entity, and no expand builder is passed.
		entitySet.getEntities().addAll(PayloadProcessor.consumeEntitySetArray((name == null) ? edmEntityType.getName() : name, 
				edmEntityType, result.list(), null, locale, serviceMetadata));
		return entitySet;
	}
	
	/**
	 * 
	 * @param type
	 * @param propertyName
	 * @param result
	 * @param locale
	 * @return Property
	 */
	public static Property toPrimitivePropertyCollection(final EdmPrimitiveType type, 
			final String propertyName, final Result result, final Locale locale) {
		// The primitive collection is read from the single row, under the PRIMITIVE key.
		final Map<String, Object> data = result.single();
		List<Object> value = new ArrayList<>();
		// A List becomes one converted entry per element; any other value, including null or a
		// missing key, becomes a one-element collection. For example, [1, 2] gives two entries,
		// while 5 gives [5].
		if(data.get(PRIMITIVE) instanceof List){
			List<Object> values = (List<Object>)data.get(PRIMITIVE);
			for (Object val : values) {
				value.add(TypeConverterUtils.getValueBasedOnTypeOfResultSet(type, val));
			}
		}else{
			value.add(TypeConverterUtils.getValueBasedOnTypeOfResultSet(type, data.get(PRIMITIVE)));
		}
		return new Property(type.getName(), propertyName, ValueType.COLLECTION_PRIMITIVE, value);
	}
	/**
	 * 
	 * @param type
	 * @param propertyName
	 * @param result
	 * @param isFunctionOrAction
	 * @return Property
	 */
	public static Property toPrimitiveProperty(final EdmPrimitiveType type, 
			final String propertyName, final Result result, final boolean isFunctionOrAction) {
		final Map<String, Object> data = result.single();
		// Functions and actions keep their value under PRIMITIVE; property reads use the
		// property's own name. For example, reading property title converts data.get("title").
		Object value = isFunctionOrAction ?
				TypeConverterUtils.getValueBasedOnTypeOfResultSet(type, data.get(PRIMITIVE)) :
					TypeConverterUtils.getValueBasedOnTypeOfResultSet(type, data.get(propertyName));

		return new Property(type.getName(), propertyName, ValueType.PRIMITIVE, value);
	}
	
	
	/**
	 * 
	 * @param name
	 * @param edmEntityType
	 * @param result
	 * @param locale
	 * @param serviceMetadata
	 * @return	EntityResult
	 * @throws CdsProviderException 
	 */
	public static EntityResult toEntity(final String name, final EdmEntityType edmEntityType, final Result result, final Locale locale,
			final ServiceMetadata serviceMetadata) throws CdsProviderException {
		EntityResult entityResult = new EntityResult();
		// With zero rows the EntityResult is returned with no entity and no expand set, so callers
		// must handle a null entity.
		if (result.rowCount() != 0) {
			// A fresh builder collects the navigations met while the row is consumed, and build
			// runs only after consumption so the tree is complete.
			final ExpandTreeBuilder expandBuilder = ExpandTreeBuilderImpl.create();
			Entity entity = PayloadProcessor.consumeEntityNode((name == null) ? 
					edmEntityType.getName() : name, edmEntityType, result.single(), expandBuilder,locale,
					serviceMetadata);

			entityResult.setEntity(entity);
			entityResult.setExpand(expandBuilder.build());
		}
		return entityResult;
	}

	/**
	 * 
	 * @param type
	 * @param name
	 * @param result
	 * @param locale
	 * @param serviceMetadata
	 * @return	PropertyResult
	 * @throws CdsProviderException 
	 */
	public static PropertyResult toComplexProperty(final EdmComplexType type, final String name,
			final Result result, final Locale locale,
			final ServiceMetadata serviceMetadata) throws CdsProviderException {
		PropertyResult propResult = new PropertyResult();
		// The whole single row is taken as the complex value's data.
		Object complexData = result.single();
		ComplexValue cmplxValue = new ComplexValue();
		final ExpandTreeBuilder expandBuilder = ExpandTreeBuilderImpl.create();
		PayloadProcessor.consumeComplexProperties(type, locale, complexData, serviceMetadata, cmplxValue, expandBuilder);
		// No type name is set on this property; only the name and the complex value are given.
		Property complexPropertyValue = new Property(null, name, 
				ValueType.COMPLEX, cmplxValue);
		propResult.setProperty(complexPropertyValue);
		propResult.setExpand(expandBuilder.build());
		return propResult;
	}
	/**
	 * 
	 * @param type
	 * @param name
	 * @param result
	 * @param locale
	 * @param serviceMetadata
	 * @return Property
	 * @throws CdsProviderException
	 */
	public static Property toComplexCollectionProperty(final EdmComplexType type, final String name,
			final Result result, final Locale locale, final ServiceMetadata serviceMetadata) throws CdsProviderException {
		final List<ComplexValue> properties = new ArrayList<>();

		// Each row becomes one ComplexValue, and no expand builder is passed, so no expand tree is
		// gathered for collection items.
		for (final Object row : result.list()) {
			final ComplexValue  cmplxValue = new ComplexValue();
			PayloadProcessor.consumeComplexProperties(type, locale, row, serviceMetadata, cmplxValue, null);
			properties.add(cmplxValue);
		}
		// The collection property takes the complex type's name as its property name and gets no
		// type name.
		return new Property(null, type.getName(), 
				ValueType.COLLECTION_COMPLEX, properties);
	}

}
