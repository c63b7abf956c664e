// Stand-in for the service runtime, which cannot be had here: a transaction scope; cancelling it undoes its writes when it closes.
package com.sap.cds.services.changeset;

import com.sap.cds.services.impl.runtime.ChangeSetContextImpl;

public interface ChangeSetContext {

	/** The innermost change set open on this thread, or null. */
	static ChangeSetContext getCurrent() {
		return ChangeSetContextImpl.current();
	}

	int getId();

	void markForCancel();

	boolean isMarkedForCancel();

	void register(ChangeSetListener listener);

}
