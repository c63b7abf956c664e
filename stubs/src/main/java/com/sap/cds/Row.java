// Stand-in for the service runtime, which cannot be had here: one row of a Result, a plain map of element values.
package com.sap.cds;

import java.util.Map;

public interface Row extends Map<String, Object> {
}
