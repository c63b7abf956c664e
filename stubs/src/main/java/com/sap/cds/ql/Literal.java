// Stand-in for the service runtime, which cannot be had here: a literal value.
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnLiteral;

public interface Literal<T> extends Value<T>, CqnLiteral<T> {

	@Override
	Literal<T> as(String alias);

}
