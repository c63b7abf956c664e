// Stand-in for the service runtime, which cannot be had here: reads the correlation id of a request from its headers, or makes one.
package com.sap.cds.services.utils;

import java.util.UUID;

import com.sap.cds.services.request.ParameterInfo;

public class CorrelationIdUtils {

	private static final String[] HEADERS = { "X-Correlation-ID", "X-CorrelationID", "X-Request-ID", "X-Vcap-Request-Id" };

	private CorrelationIdUtils() {
	}

	public static String getOrGenerateCorrelationId(ParameterInfo parameterInfo) {
		if (parameterInfo != null) {
			for (String header : HEADERS) {
				String id = parameterInfo.getHeader(header);
				if (!StringUtils.isEmpty(id)) {
					return id;
				}
			}
		}
		return UUID.randomUUID().toString();
	}

}
