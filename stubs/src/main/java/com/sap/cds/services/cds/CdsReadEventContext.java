// Stand-in for the service runtime, which cannot be had here: the READ event of an entity, carrying the select and its result.
package com.sap.cds.services.cds;

import java.util.Map;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.impl.runtime.EventContextImpl;

public interface CdsReadEventContext extends EventContext {

	static CdsReadEventContext create(String entity) {
		return new EventContextImpl(ApplicationService.EVENT_READ, entity);
	}

	/** The select, as handlers may have rewritten it. */
	CqnSelect getCqn();

	void setCqn(CqnSelect select);

	Map<String, Object> getCqnNamedValues();

	void setCqnNamedValues(Map<String, Object> values);

	Result getResult();

	void setResult(Result result);

}
