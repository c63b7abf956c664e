// Stands in for a member Apache Olingo 5.0.0 lacks: the descendants(...) $apply transformation.
package org.apache.olingo.server.api.uri.queryoption.apply;

public interface Descendants extends HierarchicalSubsetTransformation {
}
