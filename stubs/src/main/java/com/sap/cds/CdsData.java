// Stand-in for the service runtime, which cannot be had here: a data map of a structured type, which can be marked for removal in a delta list.
package com.sap.cds;

import java.util.LinkedHashMap;
import java.util.Map;

public interface CdsData extends Map<String, Object> {

	static CdsData create(Map<String, Object> data) {
		return new Impl(data);
	}

	/** Marks this entry of a delta list as one to delete. */
	CdsData forRemoval();

	boolean isForRemoval();

	class Impl extends LinkedHashMap<String, Object> implements CdsData {
		private static final long serialVersionUID = 1L;
		private boolean forRemoval;

		Impl(Map<String, Object> data) {
			super(data);
		}

		@Override
		public CdsData forRemoval() {
			forRemoval = true;
			return this;
		}

		@Override
		public boolean isForRemoval() {
			return forRemoval;
		}
	}

}
