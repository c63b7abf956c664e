// Stand-in for the service runtime, which cannot be had here: a path to an entity or along associations, from which statements, expands and refs are built.
package com.sap.cds.ql;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

public interface StructuredType<T extends StructuredType<T>> {

	/**
	 * Sets the filter of the last segment; null removes it.
	 */
	T filter(CqnPredicate predicate);

	/**
	 * Sets the filter of the last segment to "element = value" for each entry.
	 */
	T matching(Map<String, ?> values);

	/**
	 * A new path that follows the given association from this one.
	 */
	StructuredType<?> to(String association);

	CqnStructuredTypeRef asRef();

	/**
	 * An expand of this association path with all elements.
	 */
	Expand<?> expand();

	Expand<?> expand(String... elements);

	Expand<?> expand(CqnSelectListItem... items);

	Expand<?> expand(List<? extends CqnSelectListItem> items);

	/**
	 * True if some row this association path leads to matches the predicate.
	 */
	Predicate anyMatch(CqnPredicate predicate);

	/**
	 * True if all rows this association path leads to match the predicate.
	 */
	Predicate allMatch(CqnPredicate predicate);

	/**
	 * True if this association path leads to a row.
	 */
	Predicate exists();

	/**
	 * True if the sub-select built by the function (correlated through $outer) has a row.
	 */
	Predicate exists(Function<T, CqnSelect> subQuery);

}
