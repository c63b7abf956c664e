// Stand-in for the service runtime, which cannot be had here: a select statement, readable clause by clause.
package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Optional;

import com.sap.cds.ql.cqn.transformation.CqnTransformation;

public interface CqnSelect extends CqnStatement, CqnSource {

	/**
	 * The source: a structured type reference or a sub-select.
	 */
	CqnSource from();

	/**
	 * The reference of the source; fails if the source is a sub-select.
	 */
	CqnStructuredTypeRef ref();

	/**
	 * The columns; empty means all elements.
	 */
	List<CqnSelectListItem> items();

	Optional<CqnPredicate> where();

	Optional<CqnPredicate> search();

	List<CqnValue> groupBy();

	Optional<CqnPredicate> having();

	List<CqnSortSpecification> orderBy();

	/**
	 * The maximum number of rows, or -1 if there is no limit.
	 */
	long top();

	/**
	 * The number of rows to skip, 0 by default.
	 */
	long skip();

	boolean hasInlineCount();

	@Override
	default boolean isSelect() {
		return true;
	}

	@Override
	default CqnSelect asSelect() {
		return this;
	}

	/**
	 * The $apply transformations that are not (yet) folded into the clauses above. They run first,
	 * on the rows of the source, in their order; the other clauses apply to their result.
	 */
	List<CqnTransformation> transformations();

}
