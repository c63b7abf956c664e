// Stand-in for the service runtime, which cannot be had here: a named service that dispatches events to its handlers.
package com.sap.cds.services;

import java.util.function.Consumer;

public interface Service {

	String getName();

	/** Runs the handlers registered for the context's event and entity, in registration order. */
	void emit(EventContext context);

	/**
	 * Registers a handler that runs before the default one; a handler that completes the context
	 * ends the dispatch.
	 *
	 * @param event the event (e.g. "READ", "CREATE" or an action's name), "*" for any
	 * @param entity the qualified entity name, or null for any
	 */
	void on(String event, String entity, Consumer<EventContext> handler);

}
