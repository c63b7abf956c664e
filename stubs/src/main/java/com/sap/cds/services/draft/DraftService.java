// Stand-in for the service runtime, which cannot be had here: the service of a CDS service with draft-enabled entities.
package com.sap.cds.services.draft;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.services.cds.ApplicationService;

public interface DraftService extends ApplicationService {

	String EVENT_DRAFT_NEW = "DRAFT_NEW";

	/** Inserts the entries as inactive drafts (IsActiveEntity = false). */
	Result newDraft(CqnInsert insert);

}
