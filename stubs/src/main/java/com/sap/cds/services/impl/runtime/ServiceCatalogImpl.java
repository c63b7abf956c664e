// Stand-in for the service runtime, which cannot be had here: the runtime's services by name.
package com.sap.cds.services.impl.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import com.sap.cds.services.Service;
import com.sap.cds.services.ServiceCatalog;

class ServiceCatalogImpl implements ServiceCatalog {

	private final Map<String, Service> services = new ConcurrentHashMap<>();

	void register(Service service) {
		services.put(service.getName(), service);
	}

	@Override
	public <S extends Service> S getService(Class<S> type, String name) {
		Service service = services.get(name);
		return type.isInstance(service) ? type.cast(service) : null;
	}

	@Override
	public <S extends Service> Stream<S> getServices(Class<S> type) {
		return services.values().stream().filter(type::isInstance).map(type::cast)
				.sorted((a, b) -> a.getName().compareTo(b.getName()));
	}

}
