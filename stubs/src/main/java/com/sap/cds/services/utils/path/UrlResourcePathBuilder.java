// Stand-in for the service runtime, which cannot be had here: builds UrlResourcePaths from path segments.
package com.sap.cds.services.utils.path;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.sap.cds.adapter.UrlResourcePath;

public class UrlResourcePathBuilder {

	private final String path;
	private boolean recursive;
	private boolean isPublic;
	private List<String> publicEvents = new ArrayList<>();
	private List<UrlResourcePath> subPaths = new ArrayList<>();

	private UrlResourcePathBuilder(String path) {
		this.path = path;
	}

	/**
	 * Joins the segments with single slashes into an absolute path, e.g. ("", "/odata/v4/",
	 * "catalog") gives "/odata/v4/catalog"; a last segment ending with "/" keeps that slash.
	 */
	public static UrlResourcePathBuilder path(String... segments) {
		String joined = Stream.of(segments).filter(s -> s != null)
				.flatMap(s -> Stream.of(s.split("/")))
				.filter(s -> !s.isEmpty())
				.collect(Collectors.joining("/", "/", ""));
		String last = segments.length == 0 ? null : segments[segments.length - 1];
		if (last != null && last.endsWith("/") && !joined.endsWith("/")) {
			joined += "/";
		}
		return new UrlResourcePathBuilder(joined);
	}

	/** The path covers everything below it too ("/*"). */
	public UrlResourcePathBuilder recursive() {
		recursive = true;
		return this;
	}

	public UrlResourcePathBuilder isPublic(boolean isPublic) {
		this.isPublic = isPublic;
		return this;
	}

	/** The HTTP methods that are public even when the path is not. */
	public UrlResourcePathBuilder publicEvents(Stream<String> events) {
		publicEvents = events.collect(Collectors.toList());
		return this;
	}

	public UrlResourcePathBuilder subPaths(Stream<UrlResourcePath> paths) {
		subPaths = paths.collect(Collectors.toList());
		return this;
	}

	public UrlResourcePath build() {
		String full = !recursive ? path : path.endsWith("/") ? path + "*" : path + "/*";
		return new UrlResourcePath(full, isPublic, publicEvents, subPaths);
	}

}
