// Stand-in for the service runtime, which cannot be had here: maps CDS names to OData names.
package com.sap.cds.services.utils;

public class ODataUtils {

	private ODataUtils() {
	}

	/**
	 * The OData name of a CDS entity name: the dots of names that reach into a context or a
	 * generated entity ("Books.texts") are not allowed in OData identifiers and become '_'.
	 */
	public static String toODataName(String cdsName) {
		return cdsName == null ? null : cdsName.replace('.', '_');
	}

}
