// Stand-in for the service runtime, which cannot be had here: sets up and runs code in a new request context.
package com.sap.cds.services.runtime;

import java.util.function.Consumer;

import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.RequestContext;

/** The new context inherits parameters and messages of the enclosing one unless told otherwise. */
public interface RequestContextRunner {

	/** The new context starts with no messages. */
	RequestContextRunner clearMessages();

	RequestContextRunner parameters(ParameterInfo parameterInfo);

	void run(Consumer<RequestContext> code);

	<R> R run(Code<R> code);

	/** Code that gives a value; also a Consumer, so that lambdas with and without a value both fit. */
	interface Code<R> extends Consumer<RequestContext> {
		R apply(RequestContext context);

		@Override
		default void accept(RequestContext context) {
			apply(context);
		}
	}

}
