// Stand-in for the service runtime, which cannot be had here: told when a change set closes, so that its writes are kept or undone.
package com.sap.cds.services.changeset;

public interface ChangeSetListener {

	/** @param completed false when the change set was cancelled */
	void afterClose(boolean completed);

}
