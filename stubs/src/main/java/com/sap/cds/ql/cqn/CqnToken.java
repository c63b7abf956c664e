// Stand-in for the service runtime, which cannot be had here: the root of all nodes of a query (statements, values, predicates, select list items).
package com.sap.cds.ql.cqn;

public interface CqnToken {

	/**
	 * The node as CQN JSON.
	 */
	String toJson();

	/**
	 * Walks this node and all nodes below it, calling the visitor for each of them.
	 */
	default void accept(CqnVisitor visitor) {
	}

}
