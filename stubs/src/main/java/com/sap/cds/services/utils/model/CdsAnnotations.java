// Stand-in for the service runtime, which cannot be had here: the CDS annotations the adapter reads, with their CSN names.
package com.sap.cds.services.utils.model;

import com.sap.cds.reflect.CdsAnnotatable;

public enum CdsAnnotations {
	ODATA_APPLY_TRANSFORMATIONS("@odata.apply.transformations"),
	DRAFT_ENABLED("@odata.draft.enabled"),
	DRAFT_ROOT_NEW_ACTION("@Common.DraftRoot.NewAction"),
	ODATA_FOREIGN_KEY_FOR("@odata.foreignKey4"),
	UPDATABLE_DELTA("@Capabilities.UpdateRestrictions.DeltaUpdateSupported"),
	AUTOEXPOSED("@cds.autoexposed"),
	AUTOEXPOSE("@cds.autoexpose"),
	SINGLETON("@odata.singleton"),
	CORE_MEDIA_TYPE("@Core.MediaType"),
	CORE_CONTENT_DISPOSITION_FILENAME("@Core.ContentDisposition.Filename"),
	CORE_CONTENT_DISPOSITION_TYPE("@Core.ContentDisposition.Type");

	private final String name;

	CdsAnnotations(String name) {
		this.name = name;
	}

	/** @return the annotation's value on the given model element, or null if absent */
	public <T> T getOrDefault(CdsAnnotatable annotatable) {
		if (annotatable == null) {
			return null;
		}
		return annotatable.<T>getAnnotationValue(name).orElse(null);
	}

	/** @return true if the annotation is set to true (or "true") on the given model element */
	public boolean isTrue(CdsAnnotatable annotatable) {
		Object value = getOrDefault(annotatable);
		return Boolean.TRUE.equals(value) || (value instanceof String s && Boolean.parseBoolean(s));
	}

}
