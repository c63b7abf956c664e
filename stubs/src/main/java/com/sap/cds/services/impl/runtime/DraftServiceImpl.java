// Stand-in for the service runtime, which cannot be had here: the service of a CDS service with draft-enabled entities; new drafts are inserted as inactive entities.
package com.sap.cds.services.impl.runtime;

import java.util.Collections;
import java.util.Map;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.draft.DraftService;

class DraftServiceImpl extends ApplicationServiceImpl implements DraftService {

	DraftServiceImpl(CdsRuntimeImpl runtime, CdsService definition) {
		super(runtime, definition);
	}

	@Override
	public Result newDraft(CqnInsert insert) {
		return run(EVENT_DRAFT_NEW, insert.ref(), insert, null);
	}

	@Override
	protected boolean defaultHandler(EventContext context) {
		if (!EVENT_DRAFT_NEW.equals(context.getEvent())) {
			return super.defaultHandler(context);
		}
		CqnInsert insert = (CqnInsert) context.get("cqn");
		fillManaged(context.getTarget(), insert.entries(), "@cds.on.insert", true);
		for (Map<String, Object> entry : insert.entries()) {
			entry.put("IsActiveEntity", false);
			entry.put("HasActiveEntity", false);
			entry.put("HasDraftEntity", false);
		}
		context.put("result", execute((CqnStatement) insert, Collections.emptyList()));
		context.setCompleted();
		return true;
	}

}
