// Stand-in for the service runtime, which cannot be had here: writes values (maps, lists, scalars, query nodes) as JSON text.
package com.sap.cds.impl.parser.token;

import com.sap.cds.ql.impl.Json;

public final class Jsonizer {

	private Jsonizer() {
	}

	public static String json(Object pojo) {
		return Json.text(Json.value(pojo));
	}

}
