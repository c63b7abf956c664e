// Stand-in for the service runtime, which cannot be had here: dispatches a service's events to its handlers, then runs the statements of CRUD events on the in-memory data.
package com.sap.cds.services.impl.runtime;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.cds.CdsReadEventContext;
import com.sap.cds.services.changeset.ChangeSetContext;

public class ApplicationServiceImpl implements ApplicationService {

	private record Registration(String event, String entity, Consumer<EventContext> handler) {
		boolean matches(EventContext context) {
			return ("*".equals(event) || event.equals(context.getEvent()))
					&& (entity == null || entity.equals(context.getTarget()));
		}
	}

	protected final CdsRuntimeImpl runtime;
	private final CdsService definition;
	private final List<Registration> handlers = new CopyOnWriteArrayList<>();

	ApplicationServiceImpl(CdsRuntimeImpl runtime, CdsService definition) {
		this.runtime = runtime;
		this.definition = definition;
	}

	@Override
	public String getName() {
		return definition.getQualifiedName();
	}

	@Override
	public CdsService getDefinition() {
		return definition;
	}

	@Override
	public void on(String event, String entity, Consumer<EventContext> handler) {
		handlers.add(new Registration(event, entity, handler));
	}

	@Override
	public void emit(EventContext context) {
		if (context instanceof EventContextImpl impl) {
			impl.setService(this);
		}
		boolean handled = false;
		// All matching handlers run here in a single On phase, in registration order, until one
		// completes the context; this stub has no Before or After phase, which the CAP Java
		// runtime runs around its On handlers.
		for (Registration registration : handlers) {
			if (registration.matches(context)) {
				handled = true;
				registration.handler().accept(context);
				if (context.isCompleted()) {
					return;
				}
			}
		}
		if (!defaultHandler(context) && !handled) {
			throw new ServiceException(ErrorStatuses.NOT_IMPLEMENTED, "No handler for event '{}' of '{}'",
					context.getEvent(), context.getTarget() == null ? getName() : context.getTarget());
		}
	}

	/** Runs the statement of a CRUD event on the in-memory data; false for other events. */
	protected boolean defaultHandler(EventContext context) {
		List<Map<String, Object>> parameters;
		switch (context.getEvent()) {
		case EVENT_READ:
			Map<String, Object> named = ((CdsReadEventContext) context).getCqnNamedValues();
			parameters = named == null || named.isEmpty() ? Collections.emptyList() : List.of(named);
			break;
		case EVENT_CREATE:
			fillManaged(context.getTarget(), ((CqnInsert) context.get("cqn")).entries(), "@cds.on.insert", true);
			parameters = Collections.emptyList();
			break;
		case EVENT_UPSERT:
			fillManaged(context.getTarget(), ((CqnUpsert) context.get("cqn")).entries(), "@cds.on.update", true);
			parameters = Collections.emptyList();
			break;
		case EVENT_UPDATE:
			fillManaged(context.getTarget(), ((CqnUpdate) context.get("cqn")).entries(), "@cds.on.update", false);
			parameters = parameterSets(context);
			break;
		case EVENT_DELETE:
			parameters = parameterSets(context);
			break;
		default:
			return false;
		}
		// The generic CRUD handling of the CAP Java runtime hands these statements to the
		// persistence service and its database; this stub runs them on its own in-memory data
		// instead.
		context.put("result", execute((CqnStatement) context.get("cqn"), parameters));
		context.setCompleted();
		return true;
	}

	/** Executes on the in-memory data, in the open change set or else in one of its own. */
	protected Result execute(CqnStatement statement, List<Map<String, Object>> parameters) {
		if (ChangeSetContext.getCurrent() != null) {
			return runtime.getDatabase().execute(statement, parameters);
		}
		return runtime.changeSetContext().run(changeSet -> runtime.getDatabase().execute(statement, parameters));
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> parameterSets(EventContext context) {
		Object sets = context.get("parameterSets");
		return sets == null ? Collections.emptyList() : (List<Map<String, Object>>) sets;
	}

	/**
	 * Fills what the runtime manages: generated UUID keys of new entries, and elements annotated
	 * to be set to $now or $user on insert or update.
	 */
	protected void fillManaged(String entityName, List<Map<String, Object>> entries, String annotation, boolean isNew) {
		CdsEntity entity = entityName == null ? null : runtime.getCdsModel().findEntity(entityName).orElse(null);
		if (entity == null || entries == null) {
			return;
		}
		Instant clock = Instant.now();
		Instant now = clock.minusNanos(clock.getNano() % 100); // timestamps keep 7 fractional digits
		for (Map<String, Object> entry : entries) {
			entity.elements().forEach(element -> {
				if (isNew && element.isKey() && isUuid(element) && entry.get(element.getName()) == null) {
					entry.put(element.getName(), UUID.randomUUID().toString());
				}
				Object value = managedValue(element, annotation, now);
				if (value != null && (!isNew || entry.get(element.getName()) == null)) {
					entry.put(element.getName(), value);
				}
			});
		}
	}

	private static boolean isUuid(CdsElement element) {
		return element.getType().isSimple()
				&& ((CdsSimpleType) element.getType()).getType() == CdsBaseType.UUID;
	}

	private static Object managedValue(CdsElement element, String annotation, Instant now) {
		Object value = element.getAnnotationValue(annotation).orElse(null);
		if (value instanceof Map<?, ?> expression) {
			value = expression.get("=");
		}
		if ("$now".equals(value)) {
			return now;
		}
		if ("$user".equals(value) || "$user.id".equals(value)) {
			// $user and $user.id always become the fixed string anonymous in this stub, whereas
			// the CAP Java runtime fills such elements with the name of the user of the current
			// request.
			return "anonymous";
		}
		return null;
	}

	@Override
	public Result run(CqnSelect select) {
		return run(select, Collections.emptyMap());
	}

	@Override
	public Result run(CqnSelect select, Map<String, Object> namedValues) {
		CdsReadEventContext context = CdsReadEventContext.create(target(select.from().isRef() ? select.ref() : null));
		context.setCqn(select);
		context.setCqnNamedValues(namedValues);
		emit(context);
		return context.getResult();
	}

	@Override
	public Result run(CqnInsert insert) {
		return run(EVENT_CREATE, insert.ref(), insert, null);
	}

	@Override
	public Result run(CqnUpsert upsert) {
		return run(EVENT_UPSERT, upsert.ref(), upsert, null);
	}

	@Override
	public Result run(CqnUpdate update) {
		return run(EVENT_UPDATE, update.ref(), update, null);
	}

	@Override
	public Result run(CqnUpdate update, Iterable<? extends Map<String, ?>> parameterSets) {
		return run(EVENT_UPDATE, update.ref(), update, parameterSets);
	}

	@Override
	public Result run(CqnDelete delete) {
		return run(EVENT_DELETE, delete.ref(), delete, null);
	}

	@Override
	public Result run(CqnDelete delete, Iterable<? extends Map<String, ?>> parameterSets) {
		return run(EVENT_DELETE, delete.ref(), delete, parameterSets);
	}

	@SuppressWarnings("unchecked")
	protected Result run(String event, CqnStructuredTypeRef ref, CqnStatement statement,
			Iterable<? extends Map<String, ?>> parameterSets) {
		EventContext context = EventContext.create(event, target(ref));
		context.put("cqn", statement);
		if (parameterSets != null) {
			List<Map<String, Object>> sets = new ArrayList<>();
			parameterSets.forEach(m -> sets.add((Map<String, Object>) m));
			context.put("parameterSets", sets);
		}
		emit(context);
		return (Result) context.get("result");
	}

	/** The qualified name of the entity the reference leads to, following associations; null if unknown. */
	protected String target(CqnStructuredTypeRef ref) {
		if (ref == null || ref.segments().isEmpty()) {
			return null;
		}
		List<? extends CqnReference.Segment> segments = ref.segments();
		CdsEntity entity = runtime.getCdsModel().findEntity(segments.get(0).id()).orElse(null);
		for (int i = 1; entity != null && i < segments.size(); i++) {
			entity = (CdsEntity) entity.getTargetOf(segments.get(i).id());
		}
		return entity == null ? null : entity.getQualifiedName();
	}

}
