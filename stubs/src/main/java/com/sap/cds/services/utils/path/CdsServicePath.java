// Stand-in for the service runtime, which cannot be had here: where each service is served, per protocol, with the paths of its entities and operations.
package com.sap.cds.services.utils.path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.sap.cds.reflect.CdsAnnotatable;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.StringUtils;

/**
 * A service is served on the protocols its {@code @protocol} names ("odata" meaning "odata-v4",
 * "none" none), or on every enabled OData endpoint when it names none; at its {@code @path}, or at
 * a path made from its name ("CatalogService" gives "catalog", "MyBookService" "my-book").
 */
public class CdsServicePath {

	private static final List<String> EVENTS = List.of("READ", "CREATE", "UPDATE", "UPSERT", "DELETE");

	private CdsServicePath() {
	}

	/** The services served on the protocol, by their path (no leading or trailing slash). */
	public static Map<String, ApplicationService> basePaths(CdsRuntime runtime, String protocol) {
		Map<String, ApplicationService> paths = new LinkedHashMap<>();
		services(runtime, protocol).forEach(s -> paths.put(path(s.getDefinition()), s));
		return paths;
	}

	public static Stream<CdsResourcePath> servicePaths(CdsRuntime runtime, String protocol) {
		return services(runtime, protocol).map(ApplicationService::getDefinition).map(CdsServicePath::servicePath);
	}

	private static Stream<ApplicationService> services(CdsRuntime runtime, String protocol) {
		CdsProperties properties = runtime.getEnvironment().getCdsProperties();
		return runtime.getServiceCatalog().getServices(ApplicationService.class)
				.filter(s -> protocols(s.getDefinition(), properties).contains(protocol));
	}

	private static List<String> protocols(CdsService service, CdsProperties properties) {
		Object annotation = service.getAnnotationValue("@protocol").orElse(null);
		List<String> named = new ArrayList<>();
		if (annotation instanceof Collection<?> values) {
			values.forEach(v -> named.add(protocolName(v)));
		} else if (annotation != null) {
			named.add(protocolName(annotation));
		}
		if (!named.isEmpty()) {
			return named;
		}
		if (properties.getOdataV4().getEndpoint().isEnabled()) {
			named.add("odata-v4");
		}
		if (properties.getOdataX4().getEndpoint().isEnabled()) {
			named.add("odata-x4");
		}
		return named;
	}

	/** "odata" is "odata-v4"; a protocol given as {kind: ...} is its kind. */
	private static String protocolName(Object value) {
		Object name = value instanceof Map<?, ?> map ? map.get("kind") : value;
		String protocol = String.valueOf(name);
		return "odata".equals(protocol) ? "odata-v4" : protocol;
	}

	private static String path(CdsService service) {
		Object path = service.getAnnotationValue("@path").orElse(null);
		if (path instanceof String p && !StringUtils.isEmpty(StringUtils.trim(p.trim(), '/'))) {
			return StringUtils.trim(p.trim(), '/');
		}
		String name = service.getName();
		if (name.endsWith("Service") && name.length() > "Service".length()) {
			name = name.substring(0, name.length() - "Service".length());
		}
		return name.replaceAll("([a-z0-9])([A-Z])", "$1-$2").toLowerCase();
	}

	private static CdsResourcePath servicePath(CdsService service) {
		String prefix = service.getQualifiedName() + ".";
		List<CdsResourcePath> subPaths = new ArrayList<>();
		service.entities().forEach(entity -> subPaths.add(new CdsResourcePath(
				entity.getQualifiedName().substring(prefix.length()), entity, isPublic(entity), publicEvents(entity),
				operationPaths(entity))));
		service.actions().forEach(a -> subPaths.add(new CdsResourcePath(a.getName(), a, isPublic(a), List.of(), List.of())));
		service.functions().forEach(f -> subPaths.add(new CdsResourcePath(f.getName(), f, isPublic(f), List.of(), List.of())));
		return new CdsResourcePath(path(service), service, isPublic(service), publicEvents(service), subPaths);
	}

	private static List<CdsResourcePath> operationPaths(CdsEntity entity) {
		List<CdsResourcePath> paths = new ArrayList<>();
		entity.actions().forEach(a -> paths.add(new CdsResourcePath(a.getName(), a, isPublic(a), List.of(), List.of())));
		entity.functions().forEach(f -> paths.add(new CdsResourcePath(f.getName(), f, isPublic(f), List.of(), List.of())));
		return paths;
	}

	/** Public when it neither requires a role (other than "any") nor restricts its events. */
	private static boolean isPublic(CdsAnnotatable definition) {
		Object requires = definition.getAnnotationValue("@requires").orElse(null);
		boolean requiresRole = requires != null && !"any".equals(requires)
				&& !(requires instanceof Collection<?> c && c.contains("any"));
		return !requiresRole && definition.getAnnotationValue("@restrict").isEmpty();
	}

	/** The events that a {@code @restrict} grants to "any". */
	private static List<String> publicEvents(CdsAnnotatable definition) {
		Object restrict = definition.getAnnotationValue("@restrict").orElse(null);
		if (!(restrict instanceof Collection<?> privileges)) {
			return List.of();
		}
		return privileges.stream().filter(p -> p instanceof Map<?, ?> m && grantsToAny(m.get("to")))
				.flatMap(p -> values(((Map<?, ?>) p).get("grant")))
				.flatMap(g -> "*".equals(g) || "WRITE".equals(g) ? EVENTS.stream().filter(e -> "*".equals(g) || !"READ".equals(e)) : Stream.of(g))
				.distinct().collect(Collectors.toList());
	}

	private static boolean grantsToAny(Object to) {
		return values(to).anyMatch("any"::equals);
	}

	private static Stream<String> values(Object value) {
		if (value instanceof Collection<?> c) {
			return c.stream().map(String::valueOf);
		}
		return value == null ? Stream.empty() : Stream.of(String.valueOf(value));
	}

}
