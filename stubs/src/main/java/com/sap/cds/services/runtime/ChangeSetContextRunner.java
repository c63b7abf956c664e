// Stand-in for the service runtime, which cannot be had here: runs code in a new change set.
package com.sap.cds.services.runtime;

import java.util.function.Function;

import com.sap.cds.services.changeset.ChangeSetContext;

public interface ChangeSetContextRunner {

	/** Opens a change set, runs the code and closes it; an exception or markForCancel() undoes its writes. */
	<T> T run(Function<ChangeSetContext, T> code);

}
