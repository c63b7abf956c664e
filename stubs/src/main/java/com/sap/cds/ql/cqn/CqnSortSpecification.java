// Stand-in for the service runtime, which cannot be had here: a value to order by, with its direction.
package com.sap.cds.ql.cqn;

public interface CqnSortSpecification extends CqnToken {

	CqnValue value();

	Order order();

	enum Order {
		ASC, DESC, ASC_NULLS_FIRST, ASC_NULLS_LAST, DESC_NULLS_FIRST, DESC_NULLS_LAST;

		public boolean isDescending() {
			return this == DESC || this == DESC_NULLS_FIRST || this == DESC_NULLS_LAST;
		}
	}

}
