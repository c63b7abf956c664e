// Stand-in for the service runtime, which cannot be had here: the runtime built from a model, settings, in-memory data and providers.
package com.sap.cds.services.impl.runtime;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.environment.CdsEnvironment;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.impl.persistence.InMemoryDatabase;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.ChangeSetContextRunner;
import com.sap.cds.services.runtime.RequestContextRunner;
import com.sap.cds.services.utils.DraftUtils;

public class CdsRuntimeImpl implements CdsRuntime {

	private static final Logger logger = LoggerFactory.getLogger(CdsRuntimeImpl.class);
	private static final ParameterInfo NO_PARAMETERS = new ParameterInfo() {
		@Override
		public Locale getLocale() {
			return null;
		}

		@Override
		public Map<String, String> getHeaders() {
			return Collections.emptyMap();
		}
	};

	private final CdsModel model;
	private final CdsProperties properties;
	private final InMemoryDatabase database;
	private final Map<Class<?>, Object> providers = new LinkedHashMap<>();
	private final ServiceCatalogImpl catalog = new ServiceCatalogImpl();
	private final ThreadLocal<ParameterInfo> provided = new ThreadLocal<>();
	/** Change sets run one at a time, so that undoing one never undoes the writes of another. */
	private final ReentrantLock writeLock = new ReentrantLock(true);

	/** Creates one service per CDS service of the model; a draft service when it has a draft-enabled entity. */
	public CdsRuntimeImpl(CdsModel model, CdsProperties properties, InMemoryDatabase database) {
		this.model = model;
		this.properties = properties;
		this.database = database;
		model.services().forEach(service -> catalog.register(
				service.entities().anyMatch(DraftUtils::isDraftEnabled) ? new DraftServiceImpl(this, service)
						: new ApplicationServiceImpl(this, service)));
	}

	/** Offers a provider, e.g. an EdmxProvider, to {@link #getProvider(Class)}. */
	public <T> void addProvider(Class<T> type, T provider) {
		providers.put(type, provider);
	}

	@Override
	public CdsEnvironment getEnvironment() {
		return () -> properties;
	}

	@Override
	public ServiceCatalog getServiceCatalog() {
		return catalog;
	}

	@Override
	public RequestContextRunner requestContext() {
		return new RequestContextImpl.Runner(this);
	}

	@Override
	public ChangeSetContextRunner changeSetContext() {
		return new ChangeSetContextImpl.Runner(this);
	}

	@Override
	public ParameterInfo getProvidedParameterInfo() {
		ParameterInfo info = provided.get();
		return info == null ? NO_PARAMETERS : info;
	}

	/** Binds the parameters of the HTTP request served on this thread; null unbinds them. */
	public void provideParameterInfo(ParameterInfo parameterInfo) {
		if (parameterInfo == null) {
			provided.remove();
		} else {
			provided.set(parameterInfo);
		}
	}

	@Override
	public <T> T getProvider(Class<T> type) {
		return type.cast(providers.get(type));
	}

	public CdsModel getCdsModel() {
		return model;
	}

	InMemoryDatabase getDatabase() {
		return database;
	}

	/**
	 * Starts a change set: waits for the others to end, then remembers the data so that it can be
	 * restored when the change set is cancelled.
	 */
	void begin(ChangeSetContextImpl changeSet) {
		boolean locked;
		try {
			locked = writeLock.tryLock(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			locked = false;
		}
		if (!locked) {
			logger.warn("Change set {} runs while another one is still open", changeSet.getId());
		}
		Object snapshot = database.snapshot();
		boolean unlock = locked;
		changeSet.register(completed -> {
			try {
				if (!completed) {
					database.restore(snapshot);
				}
			} finally {
				if (unlock && writeLock.isHeldByCurrentThread()) {
					writeLock.unlock();
				}
			}
		});
	}

}
