// Stands in for a member Apache Olingo 5.0.0 lacks: the common part of the ancestors and descendants $apply transformations.
package org.apache.olingo.server.api.uri.queryoption.apply;

import java.util.List;

import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.queryoption.ApplyItem;

public interface HierarchicalSubsetTransformation extends ApplyItem {

	List<UriResource> getHierarchyReference();

	String getHierarchyQualifier();

	List<UriResource> getNodeProperty();

	List<ApplyItem> getTransformations();

	Integer getDistanceFromStart();

	Boolean isKeepStart();
}
