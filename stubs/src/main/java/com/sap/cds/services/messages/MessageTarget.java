// Stand-in for the service runtime, which cannot be had here: what a message or error points at, a parameter and/or a path of elements.
package com.sap.cds.services.messages;

import com.sap.cds.ql.cqn.CqnReference;

public interface MessageTarget {

	/** The parameter name; "cqn" means the bound entity of the request. */
	String getParameter();

	/** The element path below the parameter, or null. */
	CqnReference getRef();

	static MessageTarget create(String parameter) {
		return create(parameter, null);
	}

	static MessageTarget create(String parameter, CqnReference ref) {
		return new MessageTarget() {
			@Override
			public String getParameter() {
				return parameter;
			}

			@Override
			public CqnReference getRef() {
				return ref;
			}
		};
	}

}
