// Stand-in for the service runtime, which cannot be had here: a reference to an entity or an association path (the target of a statement).
package com.sap.cds.ql.cqn;

public interface CqnStructuredTypeRef extends CqnReference, CqnSource {

	@Override
	default boolean isRef() {
		return true;
	}

}
