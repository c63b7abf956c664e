// Stand-in for the service runtime, which cannot be had here: the source of a select: a structured type reference or a sub-select.
package com.sap.cds.ql.cqn;

public interface CqnSource extends CqnToken {

	default boolean isRef() {
		return this instanceof CqnStructuredTypeRef;
	}

	default boolean isSelect() {
		return this instanceof CqnSelect;
	}

	default CqnStructuredTypeRef asRef() {
		return (CqnStructuredTypeRef) this;
	}

	default CqnSelect asSelect() {
		return (CqnSelect) this;
	}

}
