// Stand-in for the service runtime, which cannot be had here: the service of a CDS service definition; its statements run through its handlers and then on the in-memory data.
package com.sap.cds.services.cds;

import java.util.Map;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.services.Service;

public interface ApplicationService extends Service {

	String EVENT_READ = "READ";
	String EVENT_CREATE = "CREATE";
	String EVENT_UPDATE = "UPDATE";
	String EVENT_UPSERT = "UPSERT";
	String EVENT_DELETE = "DELETE";

	CdsService getDefinition();

	Result run(CqnSelect select);

	/** @param namedValues values of the select's parameters */
	Result run(CqnSelect select, Map<String, Object> namedValues);

	Result run(CqnInsert insert);

	Result run(CqnUpsert upsert);

	Result run(CqnUpdate update);

	/** Runs the update once per parameter set. */
	Result run(CqnUpdate update, Iterable<? extends Map<String, ?>> parameterSets);

	Result run(CqnDelete delete);

	/** Runs the delete once per parameter set. */
	Result run(CqnDelete delete, Iterable<? extends Map<String, ?>> parameterSets);

}
