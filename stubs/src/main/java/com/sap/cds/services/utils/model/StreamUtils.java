// Stand-in for the service runtime, which cannot be had here: reads the media annotations (@Core.MediaType, @Core.ContentDisposition) of elements and parameters.
package com.sap.cds.services.utils.model;

import java.util.Map;

import com.sap.cds.reflect.CdsAnnotatable;

public class StreamUtils {

	private StreamUtils() {
	}

	/** @return the name of the element holding the media type ("@Core.MediaType": {"=": "name"}), or null */
	public static String getCoreMediaTypeElement(CdsAnnotatable annotatable) {
		return elementRef(CdsAnnotations.CORE_MEDIA_TYPE.getOrDefault(annotatable));
	}

	/** @return the constant media type ("@Core.MediaType": "image/png"), or null */
	public static String getCoreMediaTypeValue(CdsAnnotatable annotatable) {
		return constant(CdsAnnotations.CORE_MEDIA_TYPE.getOrDefault(annotatable));
	}

	/** @return the name of the element holding the file name, or null */
	public static String getContentDispositionFilenameElement(CdsAnnotatable annotatable) {
		return elementRef(CdsAnnotations.CORE_CONTENT_DISPOSITION_FILENAME.getOrDefault(annotatable));
	}

	/** @return the constant file name, or null */
	public static String getContentDispositionFilenameValue(CdsAnnotatable annotatable) {
		return constant(CdsAnnotations.CORE_CONTENT_DISPOSITION_FILENAME.getOrDefault(annotatable));
	}

	/** @return the constant disposition type (e.g. "inline", "attachment"), or null */
	public static String getContentDispositionTypeValue(CdsAnnotatable annotatable) {
		return constant(CdsAnnotations.CORE_CONTENT_DISPOSITION_TYPE.getOrDefault(annotatable));
	}

	private static String elementRef(Object value) {
		if (value instanceof Map<?, ?> map && map.get("=") instanceof String ref) {
			return ref;
		}
		return null;
	}

	private static String constant(Object value) {
		return value instanceof String s ? s : null;
	}

}
