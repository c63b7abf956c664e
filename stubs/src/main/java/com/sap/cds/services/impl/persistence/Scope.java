// Stand-in for the service runtime, which cannot be had here: the row an expression of a statement is evaluated against, with its type, the enclosing row ($outer), the parameters and the rows of its group.
package com.sap.cds.services.impl.persistence;

import java.util.List;
import java.util.Map;

import com.sap.cds.reflect.CdsStructuredType;

final class Scope {

	/** The type of the row; null for rows made by the query (aggregates, sub-selects). */
	final CdsStructuredType type;
	final Map<String, Object> row;
	/** The row of the enclosing query, referred to by $outer. */
	final Scope outer;
	final Map<String, Object> params;
	/** The rows of the group this row stands for, or null if the rows are not grouped. */
	List<Scope> group;
	/** Names bound to other rows, e.g. the association name of an on-condition to the target row. */
	Map<String, Scope> aliases = Map.of();

	Scope(CdsStructuredType type, Map<String, Object> row, Scope outer, Map<String, Object> params) {
		this.type = type;
		this.row = row;
		this.outer = outer;
		this.params = params;
	}

	Scope withRow(CdsStructuredType type, Map<String, Object> row) {
		return new Scope(type, row, outer, params);
	}

	Object param(String name) {
		for (Scope s = this; s != null; s = s.outer) {
			if (s.params != null && s.params.containsKey(name)) {
				return s.params.get(name);
			}
		}
		return null;
	}

}
