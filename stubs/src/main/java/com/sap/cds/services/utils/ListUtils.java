// Stand-in for the service runtime, which cannot be had here: small list helpers.
package com.sap.cds.services.utils;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

	private ListUtils() {
	}

	/** A mutable list of the given elements, none when the element is null. */
	@SafeVarargs
	public static <T> List<T> getList(T... elements) {
		List<T> list = new ArrayList<>();
		if (elements != null) {
			for (T e : elements) {
				if (e != null) {
					list.add(e);
				}
			}
		}
		return list;
	}

}
