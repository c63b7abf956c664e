// Stand-in for the service runtime, which cannot be had here: walks data maps along their structured type.
package com.sap.cds;

import java.util.Map;

import com.sap.cds.reflect.CdsStructuredType;

public interface CdsDataProcessor {

	void process(Map<String, ?> data, CdsStructuredType type);

	void process(Iterable<? extends Map<String, Object>> data, CdsStructuredType type);

}
