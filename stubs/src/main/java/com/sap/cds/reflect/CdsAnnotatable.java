// Stand-in for the service runtime, which cannot be had here: an element of the CDS model that carries @ annotations.
package com.sap.cds.reflect;

import java.util.Optional;

public interface CdsAnnotatable {

	/**
	 * @param name the annotation name, with or without the leading '@' (e.g. "odata.etag")
	 * @return the annotation value as read from the CSN: String, Boolean, Number, List or Map
	 *         (an expression such as {"=": "mimeType"} stays a Map), empty if not annotated
	 */
	<T> Optional<T> getAnnotationValue(String name);

}
