// Stand-in for the service runtime, which cannot be had here: turns plain data maps into a Result.
package com.sap.cds.services.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.sap.cds.Result;
import com.sap.cds.ResultBuilder;

public class ResultUtils {

	private ResultUtils() {
	}

	public static Result convert(Iterable<? extends Map<String, ?>> data) {
		if (data instanceof Result result) {
			return result;
		}
		List<Map<String, ?>> rows = new ArrayList<>();
		data.forEach(rows::add);
		return ResultBuilder.selectedRows(rows).result();
	}

}
