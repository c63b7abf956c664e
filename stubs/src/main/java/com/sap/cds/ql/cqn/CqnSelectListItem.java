// Stand-in for the service runtime, which cannot be had here: an item of the select list (a value, an expand, or a star).
package com.sap.cds.ql.cqn;

public interface CqnSelectListItem extends CqnToken {

	default boolean isValue() {
		return false;
	}

	default CqnSelectListValue asValue() {
		throw new ClassCastException("Not a value: " + toJson());
	}

	default boolean isExpand() {
		return this instanceof CqnExpand;
	}

	default CqnExpand asExpand() {
		return (CqnExpand) this;
	}

	default boolean isStar() {
		return this instanceof CqnStar;
	}

	/**
	 * The node the item stands for (the reference, the expand, the value).
	 */
	default CqnToken token() {
		return this;
	}

}
