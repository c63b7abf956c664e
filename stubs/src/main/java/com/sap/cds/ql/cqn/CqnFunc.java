// Stand-in for the service runtime, which cannot be had here: a function call (tolower, contains, year, sum, count ...).
package com.sap.cds.ql.cqn;

import java.util.List;

public interface CqnFunc extends CqnValue {

	/**
	 * The function name in lower case, e.g. "tolower", "contains", "sum", "countdistinct".
	 */
	String func();

	List<CqnValue> args();

}
