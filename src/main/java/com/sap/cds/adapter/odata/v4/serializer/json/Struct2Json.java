/*
 * Base serializer for one structured row, a map from property names to values. It holds the
 * annotation writers and the lists of property serializers that a builder fills, and
 * writeProperties emits primitive properties, navigation links, navigation properties and then
 * dynamic ones, in that order. For open types and auto-expand it tracks which row keys no
 * serializer consumed, so the leftovers can be written as raw JSON or expanded on demand.
 */
package com.sap.cds.adapter.odata.v4.serializer.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.sap.cds.adapter.odata.v4.serializer.json.api.Data2Json;
import com.sap.cds.adapter.odata.v4.serializer.json.primitive.String2Json;
import com.sap.cds.impl.parser.token.Jsonizer;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Struct2Json implements Data2Json<Map<String, Object>> {
	
	String2Json<Void> context;
	String2Json<Void> metadataEtag;
    String2Json<Map<String, Object>> etag;
	String2Json<Void> type;
	List<Data2Json<Map<String, Object>>> primitiveProperties;
	List<Data2Json<Map<String, Object>>> navigationLinkProperties;
    List<Data2Json<Map<String, Object>>> navigationProperties;
    List<Data2Json<Map<String, Object>>> dynamicProperties;
    /**
     * Row keys already found not to be navigation properties, merged in by
     * addDynamicExpandProperties so later rows drop them before asking the builder again.
     */
    Set<String> excludedProperties;
	boolean isOpenType;
    boolean isRootLevel = true;
    boolean isAutoExpand = false;
    Struct2JsonBuilder builder;

	Struct2Json() {
	}
	
    public String2Json<Void> getContext() {
        return context;
    }
  
    public String2Json<Void> getMetadataEtag() {
        return metadataEtag;
    }
 
    protected void writeProperties(Map<String, Object> row, JsonGenerator json) throws IOException {
        // The key copy is needed only for open types or auto-expand; otherwise it stays null and
        // consumeProperty leaves it untouched.
        Set<String> rowProperties = (isOpenType || isAutoExpand) ? new HashSet<>(row.keySet()) : null; 
        if (primitiveProperties != null) {
            for (Data2Json<Map<String, Object>> p : primitiveProperties) {
                p.toJson(row, json);
                consumeProperty(rowProperties, p.getName());
            }
        }
        if (navigationLinkProperties != null) {
            for (Data2Json<Map<String, Object>> n : navigationLinkProperties) 
            	n.toJson(row, json);
        }
        if (navigationProperties != null) {
            for (Data2Json<Map<String, Object>> n : navigationProperties) {
                n.toJson(row, json);
                consumeProperty(rowProperties, n.getName());
            }
        }
        handleDynamicProperties(row, rowProperties, json);
    }
    

        
    private void handleDynamicProperties(Map<String, Object> row, Set<String> properties, JsonGenerator json) throws IOException {
        if (isOpenType) {
            // For an open type, every key no serializer consumed is written with its value
            // serialized by Jsonizer, or as JSON null.
            for (String p : properties) {
                Object pojo = row.get(p);
                json.writeFieldName(p);
                if (pojo == null) {
                    json.writeNull();
                } else {
                    json.writeRawValue(Jsonizer.json(pojo));
                }
            }
        } else if (properties != null) {
        	if(excludedProperties != null) {
        		properties.removeAll(excludedProperties);
        	}
        	// builder is null for reference-only output, so no expansion happens then. Example:
        	// for a row with keys ID, author and extra, where ID was consumed, author becomes a
        	// navigation serializer and extra goes into excludedProperties. On the next row extra
        	// is removed first, and dynamicProperties is rebuilt for author.
        	if (properties.size() > 0 && builder != null) {
                builder.addDynamicExpandProperties(this, properties);
                for (Data2Json<Map<String, Object>> n: dynamicProperties) 
                	n.toJson(row, json);
            }
        }
    }
    
    private void consumeProperty(Set<String> rowProperties, String propertyName) {
        if (isAutoExpand || isOpenType) rowProperties.remove(propertyName);
    }

	
}
