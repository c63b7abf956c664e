// Stand-in for the service runtime, which cannot be had here: the @ annotations of one model element, read from its CSN node.
package com.sap.cds.reflect.impl;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

final class Annotations {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final Map<String, Object> values = new LinkedHashMap<>();

	Annotations(JsonNode node) {
		if (node != null) {
			for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
				Map.Entry<String, JsonNode> field = it.next();
				if (field.getKey().startsWith("@")) {
					values.put(field.getKey().substring(1), MAPPER.convertValue(field.getValue(), Object.class));
				}
			}
		}
	}

	void put(String name, Object value) {
		values.put(name, value);
	}

	/**
	 * Looks the name up as it stands; else a shorter name holding a structured value is walked,
	 * so "Core.ContentDisposition.Filename" is also found as {"Core.ContentDisposition": {"Filename": ..}}.
	 */
	@SuppressWarnings("unchecked")
	<T> Optional<T> get(String name) {
		String key = name.startsWith("@") ? name.substring(1) : name;
		if (values.containsKey(key)) {
			return Optional.ofNullable((T) values.get(key));
		}
		for (int dot = key.lastIndexOf('.'); dot > 0; dot = key.lastIndexOf('.', dot - 1)) {
			Object value = values.get(key.substring(0, dot));
			for (String part : key.substring(dot + 1).split("\\.")) {
				value = value instanceof Map<?, ?> map ? map.get(part) : null;
			}
			if (value != null) {
				return Optional.of((T) value);
			}
		}
		return Optional.empty();
	}

}
