// Stand-in for the service runtime, which cannot be had here: a literal value.
package com.sap.cds.ql.cqn;

public interface CqnLiteral<T> extends CqnValue {

	T value();

	/**
	 * The literal with its value as a string.
	 */
	CqnLiteral<String> asString();

}
