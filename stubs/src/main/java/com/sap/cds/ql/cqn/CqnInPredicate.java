// Stand-in for the service runtime, which cannot be had here: a value tested against a list of values.
package com.sap.cds.ql.cqn;

import java.util.List;

public interface CqnInPredicate extends CqnPredicate {

	CqnValue value();

	List<CqnValue> values();

}
