// Stand-in for the service runtime, which cannot be had here: tells draft-enabled entities (@odata.draft.enabled) apart.
package com.sap.cds.services.utils;

import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.utils.model.CdsAnnotations;

public class DraftUtils {

	private DraftUtils() {
	}

	public static boolean isDraftEnabled(CdsEntity entity) {
		return CdsAnnotations.DRAFT_ENABLED.isTrue(entity);
	}

}
