// Stand-in for the service runtime, which cannot be had here: the star (all elements) in a select list.
package com.sap.cds.ql.cqn;

public interface CqnStar extends CqnSelectListItem {

	CqnStar STAR = new CqnStar() {
		@Override
		public String toJson() {
			return "\"*\"";
		}

		@Override
		public String toString() {
			return "*";
		}
	};

	static CqnStar star() {
		return STAR;
	}

	@Override
	default boolean isStar() {
		return true;
	}

}
