// Stand-in for the service runtime, which cannot be had here: a list of data maps, which can be flagged as a delta list.
package com.sap.cds;

import java.util.ArrayList;
import java.util.List;

public interface CdsList<T> extends List<T> {

	static CdsList<CdsData> create() {
		return new Impl<>();
	}

	/** Flags this list as a delta: entries are upserted, entries marked for removal are deleted. */
	CdsList<T> delta();

	boolean isDelta();

	class Impl<T> extends ArrayList<T> implements CdsList<T> {
		private static final long serialVersionUID = 1L;
		private boolean delta;

		@Override
		public CdsList<T> delta() {
			delta = true;
			return this;
		}

		@Override
		public boolean isDelta() {
			return delta;
		}
	}

}
