package com.sap.cds.adapter.odata.v4.query.apply;

import com.sap.cds.ql.Select;

import java.util.function.UnaryOperator;

/**
 * Some different transformations (such as where, having, aggregate) can be used to transform a
 * query. In many cases the order of these transformation does not matter, but for some cases OData
 * specifies it, e.g.
 * <ul>
 * <li>{@code $apply=filter(...)/where(...)}: Since a (post) filter may contain a where, it must be
 * rewritten into a having combined with (i.e. in addition to) an existing where filter.</li>
 *
 * </ul>
 *
 */
public interface Transformation extends UnaryOperator<Select<?>> {

	/**
	 * Rank used to order transformations and to decide whether a previous transformation has to
	 * be wrapped.
	 *
	 * @return value of this transformation
	 */
	int rank();

	/**
	 * <p>
	 * Decides whether the new transformation should be attached or the previous one has to be
	 * wrapped before. Wrapping, i.e. adding a new Select&lt;&gt;, is necessary unless the rank of
	 * this transformation is greater than the rank of the previous one.
	 *
	 * @param previous transformation
	 * @return whether wrapping is necessary or not
	 */
	default boolean requiresWrapping(Transformation previous) {
		// Equal ranks also wrap: a rank 2 transformation after another of rank 2 gets a new
		// Select, while after one of rank 0 or 1 it is attached to the same query.
		return rank() <= previous.rank();
	}
}
