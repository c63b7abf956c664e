// Stand-in for the service runtime, which cannot be had here: the scope of one request (model, parameters, messages), bound to the thread.
package com.sap.cds.services.request;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.impl.runtime.RequestContextImpl;
import com.sap.cds.services.messages.Messages;
import com.sap.cds.services.runtime.CdsRuntime;

public interface RequestContext {

	/** The innermost request context of the runtime open on this thread, else a fresh one. */
	static RequestContext getCurrent(CdsRuntime runtime) {
		return RequestContextImpl.current(runtime);
	}

	CdsRuntime getCdsRuntime();

	CdsModel getModel();

	ParameterInfo getParameterInfo();

	Messages getMessages();

}
