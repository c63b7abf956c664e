// Stand-in for the service runtime, which cannot be had here: a served URL path with its public flag, public HTTP methods and sub paths.
package com.sap.cds.adapter;

import java.util.List;

public class UrlResourcePath {

	private final String path;
	private final boolean isPublic;
	private final List<String> publicEvents;
	private final List<UrlResourcePath> subPaths;

	public UrlResourcePath(String path, boolean isPublic, List<String> publicEvents, List<UrlResourcePath> subPaths) {
		this.path = path;
		this.isPublic = isPublic;
		this.publicEvents = publicEvents;
		this.subPaths = subPaths;
	}

	/** The path; a recursive path ends with "/*". */
	public String getPath() {
		return path;
	}

	/** The path with its publicness, public events and sub paths, for logs. */
	@Override
	public String toString() {
		return path + (isPublic ? " (public)" : "") + (publicEvents.isEmpty() ? "" : " " + publicEvents)
				+ (subPaths.isEmpty() ? "" : " " + subPaths);
	}

}
