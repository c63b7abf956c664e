// Stand-in for the service runtime, which cannot be had here: sets CdsProperties from flat "cds.*" settings.
package com.sap.cds.services.impl.runtime;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;

import com.sap.cds.services.environment.CdsProperties;

public class CdsPropertiesLoader {

	private CdsPropertiesLoader() {
	}

	/**
	 * Applies every "cds.*" key: "cds.odataV4.endpoint.path" calls
	 * getOdataV4().getEndpoint().setPath(value). Other keys are left alone; unknown cds keys fail.
	 */
	public static CdsProperties load(Properties settings) {
		CdsProperties properties = new CdsProperties();
		for (Map.Entry<Object, Object> e : settings.entrySet()) {
			String key = String.valueOf(e.getKey());
			if (key.startsWith("cds.")) {
				set(properties, key, String.valueOf(e.getValue()).trim());
			}
		}
		return properties;
	}

	private static void set(Object root, String key, String value) {
		String[] segments = key.substring("cds.".length()).split("\\.");
		Object current = root;
		try {
			for (int i = 0; i < segments.length - 1; i++) {
				current = current.getClass().getMethod("get" + capitalize(segments[i])).invoke(current);
			}
			String setter = "set" + capitalize(segments[segments.length - 1]);
			for (Method m : current.getClass().getMethods()) {
				if (m.getName().equals(setter) && m.getParameterCount() == 1) {
					m.invoke(current, convert(value, m.getParameterTypes()[0]));
					return;
				}
			}
			throw new NoSuchMethodException(setter);
		} catch (ReflectiveOperationException | RuntimeException ex) {
			throw new IllegalArgumentException("Unknown or invalid setting " + key + "=" + value, ex);
		}
	}

	private static Object convert(String value, Class<?> type) {
		if (type == String.class) {
			return value;
		}
		if (type == boolean.class || type == Boolean.class) {
			return value.isEmpty() && type == Boolean.class ? null : Boolean.valueOf(value);
		}
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(value);
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(value);
		}
		throw new IllegalArgumentException("Unsupported setting type " + type.getName());
	}

	private static String capitalize(String name) {
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

}
