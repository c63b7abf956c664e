package com.sap.cds.adapter.odata.v4.query;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.olingo.server.api.ODataRequest;

/**
 * The server-driven paging link of a collection response: the request URI with its $skiptoken set
 * to the number of rows delivered so far.
 */
public class NextLinkInfo {

	public static final String SKIPTOKEN = "$skiptoken";

	private final long skipToken;

	public NextLinkInfo(long skipToken) {
		this.skipToken = skipToken;
	}

	/**
	 * Keeps every query option of the request except an earlier $skiptoken, for example
	 * ".../Books?$top=10&$skiptoken=4" becomes ".../Books?$top=10&$skiptoken=8".
	 */
	public URI getNextLink(ODataRequest odataRequest) {
		List<String> options = new ArrayList<>();
		String rawQuery = odataRequest.getRawQueryPath();
		if (rawQuery != null && !rawQuery.isEmpty()) {
			for (String option : rawQuery.split("&")) {
				String name = option.split("=", 2)[0];
				if (!option.isEmpty() && !name.equals(SKIPTOKEN) && !name.equals("%24skiptoken")) {
					options.add(option);
				}
			}
		}
		options.add(SKIPTOKEN + "=" + skipToken);
		return URI.create(odataRequest.getRawBaseUri() + odataRequest.getRawODataPath() + "?" + String.join("&", options));
	}

}
