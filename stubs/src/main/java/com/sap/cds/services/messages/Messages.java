// Stand-in for the service runtime, which cannot be had here: the messages collected during a request.
package com.sap.cds.services.messages;

import java.util.stream.Stream;

public interface Messages {

	/** Adds a message whose "{}" are replaced by the args. */
	Message info(String message, Object... args);

	Message success(String message, Object... args);

	Message warn(String message, Object... args);

	Message error(String message, Object... args);

	Stream<Message> stream();

}
