// Stand-in for the service runtime, which cannot be had here: a change set opened and closed by hand rather than around a function.
package com.sap.cds.services.changeset;

import com.sap.cds.services.impl.runtime.ChangeSetContextImpl;

public interface ChangeSetContextSPI extends ChangeSetContext {

	/** Opens a change set on this thread; it must be closed with {@link #close()}. */
	static ChangeSetContextSPI open() {
		return ChangeSetContextImpl.open();
	}

	/** Ends the change set: its writes are undone when it was marked for cancel. Closing twice does nothing. */
	void close();

}
