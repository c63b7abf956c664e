// Stand-in for the service runtime, which cannot be had here: the event that a service dispatches, with its parameters and its result.
package com.sap.cds.services;

import com.sap.cds.services.impl.runtime.EventContextImpl;

/** Keys of the CRUD events: "cqn" (the statement), "cqnNamedValues", "parameterSets", "result". */
public interface EventContext {

	/**
	 * @param event the event, e.g. an action's name
	 * @param entity the qualified name of the entity the event is bound to, or null
	 */
	static EventContext create(String event, String entity) {
		return new EventContextImpl(event, entity);
	}

	String getEvent();

	/** The qualified name of the entity, or null. */
	String getTarget();

	/** The service that dispatches the event, once emitted. */
	Service getService();

	Object get(String key);

	Object put(String key, Object value);

	/** Tells the dispatch that the event is handled; no further handler runs. */
	void setCompleted();

	boolean isCompleted();

}
