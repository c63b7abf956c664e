/*
 * Converts between CDS-style nested maps and Olingo data objects, in both directions, using only
 * static methods. In the outbound direction, the consume methods walk an entity type's properties
 * and navigation properties over a Map row. They build an Entity with an id URI, typed properties
 * (primitive, enum, complex and their collections) and navigation links. Expanded rows recurse
 * through createLink into consumeEntityNode or consumeEntitySetArray, and complex values recurse
 * through readComplexValue. The ExpandTreeBuilder advances one level per navigation step.
 * getPayload goes the other way, flattening a deserialized request entity into nested maps and
 * lists.
 */
package com.sap.cds.adapter.odata.v4.processors.impl;

import com.sap.cds.adapter.odata.v4.exception.CdsProviderException;
import com.sap.cds.adapter.odata.v4.handlers.ODataProcessorHandler;
import com.sap.cds.adapter.odata.v4.processors.api.CdsODataRequest;
import com.sap.cds.adapter.odata.v4.utils.TypeConverterUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.apache.olingo.commons.api.Constants;
import org.apache.olingo.commons.api.data.ComplexValue;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Link;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.data.Valuable;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.commons.api.edm.EdmComplexType;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmKeyPropertyRef;
import org.apache.olingo.commons.api.edm.EdmNavigationProperty;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.edm.constants.EdmTypeKind;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.commons.core.Encoder;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.core.deserializer.helper.ExpandTreeBuilder;

public class PayloadProcessor {

	/**
	 * Each element must be a Map row keyed by property name. The result keeps input order, and an
	 * empty list gives an empty list.
	 */
	public static List<Entity> consumeEntitySetArray(String edmEntitySetName, EdmEntityType edmEntityType,
			List<?> objects, ExpandTreeBuilder expandBuilder, Locale locale, ServiceMetadata serviceMetadata)
			throws CdsProviderException {

		List<Entity> entities = new ArrayList<>();
		for (Object node : objects) {
			entities.add(
					consumeEntityNode(edmEntitySetName, edmEntityType, node, expandBuilder, locale, serviceMetadata));
		}
		return entities;
	}

	public static Entity consumeEntityNode(String edmEntitySetName, EdmEntityType edmEntityType, Object node,
			ExpandTreeBuilder expandBuilder, Locale locale, ServiceMetadata serviceMetadata)
			throws CdsProviderException {

		Entity entity = new Entity();
		entity.setType(edmEntityType.getFullQualifiedName().getFullQualifiedNameAsString());
		try {
			// The id is the entity set name followed by the key predicate in parentheses, for
			// example Books(7) or Books('abc'). A URISyntaxException from a malformed result
			// becomes a 500 provider exception.
			entity.setId(new URI(edmEntitySetName + "(" + getEntityId(edmEntityType, node) + ")"));
		} catch (URISyntaxException e) {
			throw new CdsProviderException(e.getMessage(), HttpStatusCode.INTERNAL_SERVER_ERROR, locale, e);
		}
		// Properties are added before links, and the links use the id set above to build their
		// hrefs.
		consumeEntityProperties(edmEntityType, node, entity, locale, serviceMetadata, expandBuilder);
		consumeExpandedNavigationProperties(edmEntitySetName, edmEntityType, node, entity, expandBuilder, locale,
				serviceMetadata);
		return entity;
	}

	/**
	 * Builds an OData key predicate from a Map row. With one key only the value appears: an
	 * Edm.Int32 key of 7 gives "7", and an Edm.String key "abc" gives "'abc'". With several keys,
	 * name=value pairs are joined by commas, for example ID=7,lang='en'. Each name and value goes
	 * through Olingo's Encoder. An absent key renders as the text "null" through String.valueOf.
	 */
	public static String getEntityId(EdmEntityType edmEntityType, Object node) {

		StringBuilder result = new StringBuilder();
		List<String> keyNames = edmEntityType.getKeyPredicateNames();
		boolean first = true;

		for (final String keyName : keyNames) {

			EdmKeyPropertyRef keyRef = edmEntityType.getKeyPropertyRef(keyName);
			if (first) {
				first = false;
			} else {
				result.append(',');
			}
			// Key names are written only for compound keys.
			if (keyNames.size() > 1) {
				result.append(Encoder.encode(keyName)).append('=');
			}
			String keyValue = Encoder.encode(String.valueOf(((java.util.Map<?, ?>) node).get(keyName)));
			// Only keys whose type prints as "Edm.String" are quoted; all other types are written
			// bare.
			if (keyRef.getProperty().getType().toString().equals("Edm.String")) {
				result.append("'").append(keyValue).append("'");
			} else {
				result.append(keyValue);
			}
		}
		return result.toString();
	}

	/**
	 * Adds one link per navigation property of the type, each with href id + "/" + name. When the
	 * row holds a non-null value, createLink fills in the inline data. When the value is absent or
	 * null, the link carries only a title and an href, with no inline content.
	 */
	private static void consumeExpandedNavigationProperties(String edmEntitySetName, EdmEntityType edmEntityType,
			Object node, Entity entity, ExpandTreeBuilder expandBuilder, Locale locale, ServiceMetadata serviceMetadata)
			throws CdsProviderException {

		List<String> navigationPropertyNames = edmEntityType.getNavigationPropertyNames();
		for (String navigationPropertyName : navigationPropertyNames) {
			Object navNode = ((java.util.Map<?, ?>) node).get(navigationPropertyName);
			if (navNode != null) {
				EdmNavigationProperty edmNavigationProperty = edmEntityType
						.getNavigationProperty(navigationPropertyName);
				Link link = createLink(expandBuilder, navigationPropertyName, navNode, edmEntitySetName,
						edmNavigationProperty, locale, serviceMetadata);
				link.setHref(entity.getId().toASCIIString() + "/" + navigationPropertyName);
				entity.getNavigationLinks().add(link);
			} else {
				Link link = new Link();
				link.setTitle(navigationPropertyName);
				link.setHref(entity.getId().toASCIIString() + "/" + navigationPropertyName);
				entity.getNavigationLinks().add(link);
			}
		}
	}

	/**
	 * Builds a titled link whose inline content is produced recursively from navNode. The expand
	 * tree moves one level down along the navigation property.
	 */
	private static Link createLink(ExpandTreeBuilder expandBuilder, String navigationPropertyName, Object navNode,
			String edmEntitySetName, EdmNavigationProperty edmNavigationProperty, Locale locale,
			ServiceMetadata serviceMetadata) throws CdsProviderException {

		Link link = new Link();
		link.setTitle(navigationPropertyName);
		// A null builder stays null for the whole subtree.
		ExpandTreeBuilder childExpandBuilder = expandBuilder == null ? null
				: expandBuilder.expand(edmNavigationProperty);

		EdmEntityType edmEntityType = edmNavigationProperty.getType();
		// Since the type could be shared across various entity set, hence extracting
		// type of navigation property
		EdmEntitySet edmEntitySet = ODataProcessorHandler.getEdmEntitySet(edmEntityType, serviceMetadata);

		// If no entity set is found for the target type, the caller's set name is reused for the
		// inline ids.
		edmEntitySetName = edmEntitySet == null ? edmEntitySetName : edmEntitySet.getName();

		// The value is treated as a collection only when it is a Java List and the navigation
		// property is a collection. In every other case it is cast to a single Map row.
		if (navNode instanceof List && edmNavigationProperty.isCollection()) {
			// sub-node is EntitySet
			link.setType(Constants.ENTITY_SET_NAVIGATION_LINK_TYPE);
			EntityCollection inlineEntitySet = new EntityCollection();
			List<Map<String, Object>> rows = (List<Map<String, Object>>) navNode;
			// A single row whose values are all null turns into an empty list, so the inline set
			// is empty rather than holding one blank entity. Lists with two or more rows are not
			// checked.
			if (rows.size() == 1) {
				rows = (List<Map<String, Object>>) checkNullNodeValues(rows, rows.get(0), true);
			}
			inlineEntitySet.getEntities().addAll(consumeEntitySetArray(edmEntitySetName, edmEntityType, rows,
					childExpandBuilder, locale, serviceMetadata));
			link.setInlineEntitySet(inlineEntitySet);

		} else {
			// sub-node is an Entry
			link.setType(Constants.ENTITY_NAVIGATION_LINK_TYPE);
			Map<String, Object> row = (Map<String, Object>) navNode;
			// For a to-one link, a row whose values are all null becomes null, which leaves the
			// inline entity null.
			row = (Map<String, Object>) checkNullNodeValues(row, row, false);
			if (row != null) {
				Entity inlineEntity = consumeEntityNode(edmEntitySetName, edmEntityType, row, childExpandBuilder, locale,
						serviceMetadata);
				link.setInlineEntity(inlineEntity);
			} else {
				link.setInlineEntity(null);
			}
		}
		return link;
	}

	/**
	 * Properties that are absent from the row or null are left off the entity entirely.
	 */
	private static void consumeEntityProperties(EdmEntityType edmEntityType, Object node, Entity entity, Locale locale,
			ServiceMetadata serviceMetadata, ExpandTreeBuilder expandBuilder) throws CdsProviderException {

		List<String> propertyNames = edmEntityType.getPropertyNames();
		for (String propertyName : propertyNames) {

			Object value = ((java.util.Map<?, ?>) node).get(propertyName);
			if (value != null) {
				EdmProperty edmProperty = (EdmProperty) edmEntityType.getProperty(propertyName);

				Property property = consumePropertyNode(edmProperty.getName(), edmProperty.getType(),
						edmProperty.isCollection(), value, locale, serviceMetadata, expandBuilder);
				entity.addProperty(property);
			}
		}
	}

	private static Property consumePropertyNode(String name, EdmType type, boolean isCollection, Object value,
			Locale locale, ServiceMetadata serviceMetadata, ExpandTreeBuilder expandBuilder)
			throws CdsProviderException {

		Property property = new Property();
		property.setName(name);
		property.setType(type.getFullQualifiedName().getFullQualifiedNameAsString());

		// The collection flag of the EDM property decides the path, not the Java type of the
		// value.
		if (isCollection) {
			consumePropertyCollectionNode(name, type, value, property, locale, serviceMetadata, expandBuilder);
		} else {
			consumePropertySingleNode(name, type, value, property, locale, serviceMetadata, expandBuilder);
		}
		return property;
	}

	private static void consumePropertySingleNode(String name, EdmType type, Object value, Property property,
			Locale locale, ServiceMetadata serviceMetadata, ExpandTreeBuilder expandBuilder)
			throws CdsProviderException {

		// Primitive, type-definition and enum values are converted by TypeConverterUtils, and only
		// enums are tagged ENUM. Complex values become a ComplexValue. Any other kind throws
		// NOT_IMPLEMENTED, with a localized INVALID_TYPE_KIND message naming the kind and the
		// property.
		switch (type.getKind()) {
			case PRIMITIVE:
			case DEFINITION:
			case ENUM:
				value = TypeConverterUtils.getValueBasedOnTypeOfResultSet(type, value);
				property.setValue(type.getKind() == EdmTypeKind.ENUM ? ValueType.ENUM : ValueType.PRIMITIVE, value);
				break;
			case COMPLEX:
				property.setType(type.getFullQualifiedName().getFullQualifiedNameAsString());
				Object complexValue = readComplexNode(name, type, value, locale, serviceMetadata, expandBuilder);
				property.setValue(ValueType.COMPLEX, complexValue);
				break;
			default:
				ResourceBundle labels = ODataProcessorHandler.getResourceLabel(locale);
				throw new CdsProviderException(MessageFormat.format(labels.getString("INVALID_TYPE_KIND"),
						type.getKind(), name), HttpStatusCode.NOT_IMPLEMENTED, locale);
		}
	}

	private static void consumePropertyCollectionNode(String name, EdmType type, Object value, Property property,
			Locale locale, ServiceMetadata serviceMetadata, ExpandTreeBuilder expandBuilder)
			throws CdsProviderException {

		List<Object> valueArray = new ArrayList<>();
		// The value must be a List. Each element is converted on its own, and null elements are
		// not filtered out here, unlike absent single properties.
		List<Object> valueList = (List<Object>) value;
		switch (type.getKind()) {
			case PRIMITIVE:
			case DEFINITION:
			case ENUM:
				for (Object val : valueList) {
					val = TypeConverterUtils.getValueBasedOnTypeOfResultSet(type, val);
					valueArray.add(val);
				}
				property.setValue(
						type.getKind() == EdmTypeKind.ENUM ? ValueType.COLLECTION_ENUM
								: ValueType.COLLECTION_PRIMITIVE,
						valueArray);
				break;
			case COMPLEX:
				for (Object val : valueList) {
					Object complexValue = readComplexNode(name, type, val, locale, serviceMetadata, expandBuilder);
					valueArray.add(complexValue);
				}
				property.setValue(ValueType.COLLECTION_COMPLEX, valueArray);
				break;
			default:
				ResourceBundle labels = ODataProcessorHandler.getResourceLabel(locale);
				throw new CdsProviderException(MessageFormat.format(labels.getString("INVALID_TYPE_KIND"),
						type.getKind(), name), HttpStatusCode.NOT_IMPLEMENTED, locale);
		}
	}

	private static Object readComplexNode(String name, EdmType type, Object val, Locale locale,
			ServiceMetadata serviceMetadata, ExpandTreeBuilder expandBuilder) throws CdsProviderException {
		return readComplexValue(name, type, val, locale, serviceMetadata, expandBuilder);
	}

	/**
	 * Reads a Map into a ComplexValue: first its non-null properties, then a link for each
	 * non-null navigation property. Null or absent entries are skipped. The type name is set last.
	 */
	private static ComplexValue readComplexValue(String name, EdmType type, Object val, Locale locale,
			ServiceMetadata serviceMetadata, ExpandTreeBuilder expandBuilder) throws CdsProviderException {

		ComplexValue complexValue = new ComplexValue();
		EdmComplexType edmType = (EdmComplexType) type;
		for (String propertyName : edmType.getPropertyNames()) {
			Object subNode = ((Map<?, ?>) val).get(propertyName);
			if (subNode != null) {
				EdmProperty edmProperty = (EdmProperty) edmType.getProperty(propertyName);
				Property property = consumePropertyNode(edmProperty.getName(), edmProperty.getType(),
						edmProperty.isCollection(), subNode, locale, serviceMetadata, expandBuilder);
				complexValue.getValue().add(property);
			}
		}
		for (String navPropName : edmType.getNavigationPropertyNames()) {
			Object propValue = ((Map<?, ?>) val).get(navPropName);
			if (propValue != null) {
				EdmNavigationProperty edmNavProperty = edmType.getNavigationProperty(navPropName);
				// The target entity set is looked up and getName is called on the result directly.
				// Unlike createLink's fallback, this requires an entity set to exist for the
				// navigation target type.
				Link link = createLink(expandBuilder, navPropName, propValue,
						ODataProcessorHandler.getEdmEntitySet(edmNavProperty.getType(), serviceMetadata).getName(),
						edmNavProperty, locale, serviceMetadata);
				complexValue.getNavigationLinks().add(link);
			}
		}
		complexValue.setTypeName(edmType.getFullQualifiedName().getFullQualifiedNameAsString());
		return complexValue;
	}

	/**
	 * Returns subNode unchanged unless every value in row is null. In that case it returns an
	 * empty list for collections and null for single entries. An empty row also matches, because
	 * zero null values equals zero values.
	 */
	private static Object checkNullNodeValues(Object subNode, Map<String, Object> row, boolean isCollection) {

		List<Object> values = row.values().stream().collect(Collectors.toList());
		if (values.stream().filter(x -> x == null).collect(Collectors.toList()).size() == row.values().size()) {
			if (isCollection) {
				subNode = new ArrayList<Map<String, Object>>();
			} else {
				subNode = null;
			}
		}
		return subNode;
	}

	/**
	 * Walks a complex type the same way readComplexValue does, but fills a ComplexValue supplied
	 * by the caller and leaves its type name untouched.
	 */
	public static void consumeComplexProperties(EdmComplexType type, Locale locale, Object complexData,
			ServiceMetadata serviceMetadata, ComplexValue cmplxValue, ExpandTreeBuilder expandBuilder)
			throws CdsProviderException {

		for (String propName : type.getPropertyNames()) {
			Object propValue = ((Map<?, ?>) complexData).get(propName);
			if (propValue != null) {
				EdmProperty edmProperty = (EdmProperty) type.getProperty(propName);
				Property property = consumePropertyNode(edmProperty.getName(), edmProperty.getType(),
						edmProperty.isCollection(), propValue, locale, serviceMetadata, expandBuilder);
				cmplxValue.getValue().add(property);
			}
		}
		for (String navPropName : type.getNavigationPropertyNames()) {
			Object propValue = ((Map<?, ?>) complexData).get(navPropName);
			if (propValue != null) {
				EdmNavigationProperty edmNavProperty = type.getNavigationProperty(navPropName);
				Link link = createLink(expandBuilder, navPropName, propValue,
						ODataProcessorHandler.getEdmEntitySet(edmNavProperty.getType(), serviceMetadata).getName(),
						edmNavProperty, locale, serviceMetadata);
				cmplxValue.getNavigationLinks().add(link);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> getPayload(CdsODataRequest request) throws CdsProviderException {
		// A request without a deserializer result yields an immutable empty map.
		if (request.getDeserializerResult() == null) {
			return Collections.emptyMap();
		}
		Entity entity = request.getDeserializerResult().getEntity();
		return fetchPropertiesFromEntity(entity);
	}

	/**
	 * A null entity gives an empty mutable map. Navigation entries are put after the properties,
	 * so a link title equal to a property name overwrites that property's value.
	 */
	private static Map<String, Object> fetchPropertiesFromEntity(Entity entity) {
		Map<String, Object> propertyMap = new HashMap<>();
		if (entity != null) {
			propertyMap.putAll(getPropertyValues(entity.getProperties()));
			propertyMap.putAll(getNavigationPropertiesMap(entity.getNavigationLinks()));
		}
		return propertyMap;
	}

	/**
	 * Keys each entry by link title: an inline entity becomes a nested map, and an inline set
	 * becomes a list of maps. Links with neither are skipped.
	 */
	private static Map<String, Object> getNavigationPropertiesMap(List<Link> navigationLinks) {
		Map<String, Object> navProps = new HashMap<>();
		for (Link link : navigationLinks) {
			String key = link.getTitle();
			if (link.getInlineEntity() != null) {
				Entity entity = link.getInlineEntity();
				navProps.put(key, fetchPropertiesFromEntity(entity));
			} else if (link.getInlineEntitySet() != null) {
				List<Entity> entities = link.getInlineEntitySet().getEntities();
				List<Map<String, Object>> listOfProperties = new ArrayList<>();
				for (Entity entity : entities) {
					listOfProperties.add(fetchPropertiesFromEntity(entity));
				}
				navProps.put(key, listOfProperties);
			}
		}
		return navProps;
	}

	/**
	 * If two properties share a name, the later one wins.
	 */
	private static Map<String, Object> getPropertyValues(List<Property> properties) {
		Map<String, Object> propertyValues = new HashMap<>();
		for (Property property : properties) {
			propertyValues.put(property.getName(), getValue(property));
		}
		return propertyValues;
	}

	/**
	 * The checks run in a fixed order: Entity, then EntityCollection, then collection, then
	 * complex, then primitive. Entities become maps and entity collections become lists of maps.
	 * In collections, complex elements become maps of their properties, while other elements are
	 * added unconverted. A single complex value yields only its properties; its navigation links
	 * are not read. Primitives are converted by TypeConverterUtils using the property's type name.
	 */
	public static Object getValue(Valuable property) {
		if (property.getValue() != null && property.getValue() instanceof Entity) {
			return fetchPropertiesFromEntity((Entity) property.getValue());
		}
		if (property.getValue() != null && property.getValue() instanceof EntityCollection) {
			EntityCollection entityCollection = (EntityCollection) property.getValue();
			List<Object> entityCollList = new ArrayList<>();
			for (Entity entity : entityCollection.getEntities()) {
				Map<String, Object> entityCollMap = fetchPropertiesFromEntity(entity);
				entityCollList.add(entityCollMap);
			}
			return entityCollList;
		} else if (property.isCollection()) {
			List<Object> propCollList = new ArrayList<>();
			List<?> propList = property.asCollection();
			for (Object prop : propList) {
				if (prop instanceof ComplexValue) {
					ComplexValue complexValue = (ComplexValue) prop;
					propCollList.add(getPropertyValues(complexValue.getValue()));
				} else {
					propCollList.add(prop);
				}
			}
			return propCollList;
		} else if (property.isComplex()) {
			return getPropertyValues(property.asComplex().getValue());
		} else {
			return TypeConverterUtils.getValueBasedOnTypeOfRequestPayload(property.getType(), property.getValue());
		}
	}
}
