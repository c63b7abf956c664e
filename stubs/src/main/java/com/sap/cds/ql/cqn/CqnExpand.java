// Stand-in for the service runtime, which cannot be had here: an expand of an association in the select list, with its own columns, order, limit and count.
package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Optional;

public interface CqnExpand extends CqnSelectListItem {

	/**
	 * The association path (with optional filters on its segments).
	 */
	CqnStructuredTypeRef ref();

	List<CqnSelectListItem> items();

	List<CqnSortSpecification> orderBy();

	/**
	 * The maximum number of rows per parent, or -1 if there is no limit.
	 */
	long top();

	long skip();

	boolean hasInlineCount();

	Optional<String> alias();

	/**
	 * The alias, else the association path.
	 */
	default String displayName() {
		return alias().orElseGet(() -> ref().path());
	}

	@Override
	default boolean isExpand() {
		return true;
	}

}
