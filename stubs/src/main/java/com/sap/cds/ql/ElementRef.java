// Stand-in for the service runtime, which cannot be had here: a reference to an element, usable as value and select list item.
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnElementRef;

public interface ElementRef<T> extends Value<T>, CqnElementRef {

	@Override
	ElementRef<T> as(String alias);

}
