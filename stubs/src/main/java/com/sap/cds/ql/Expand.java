// Stand-in for the service runtime, which cannot be had here: an expand in a select list.
package com.sap.cds.ql;

import java.util.List;

import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnSortSpecification;

public interface Expand<T extends StructuredType<?>> extends CqnExpand {

	Expand<T> orderBy(List<CqnSortSpecification> sortSpecifications);

	Expand<T> limit(long top);

	Expand<T> limit(long top, long skip);

	Expand<T> inlineCount();

	Expand<T> as(String alias);

}
