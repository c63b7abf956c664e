// Stand-in for the service runtime, which cannot be had here: the path of a service, or of an entity or operation below it, with its publicness.
package com.sap.cds.services.utils.path;

import java.util.List;
import java.util.stream.Stream;

import com.sap.cds.reflect.CdsDefinition;

public class CdsResourcePath implements Comparable<CdsResourcePath> {

	private final String path;
	private final CdsDefinition definition;
	private final boolean isPublic;
	private final List<String> publicEvents;
	private final List<CdsResourcePath> subPaths;

	CdsResourcePath(String path, CdsDefinition definition, boolean isPublic, List<String> publicEvents,
			List<CdsResourcePath> subPaths) {
		this.path = path;
		this.definition = definition;
		this.isPublic = isPublic;
		this.publicEvents = publicEvents;
		this.subPaths = subPaths;
	}

	/** The path relative to the parent: the service path, an entity name or an operation name. */
	public String getPath() {
		return path;
	}

	public CdsDefinition getCdsDefinition() {
		return definition;
	}

	/** Whether everyone may access the path, without authentication. */
	public boolean isPublic() {
		return isPublic;
	}

	/** The CDS events everyone may send even when the path is not public. */
	public Stream<String> publicEvents() {
		return publicEvents.stream();
	}

	/** Entities and operations of a service; bound operations of an entity. */
	public Stream<CdsResourcePath> subPaths() {
		return subPaths.stream();
	}

	public boolean hasType(Class<?> type) {
		return type.isInstance(definition);
	}

	@Override
	public int compareTo(CdsResourcePath other) {
		return path.compareTo(other.path);
	}

	@Override
	public String toString() {
		return path;
	}

}
