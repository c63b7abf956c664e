/*
 * Turns a parsed OData ancestors or descendants apply step into a CQN transformation. Each static
 * factory wraps the step in a ParamConverter, which translates every parameter through the
 * ExpressionParser, and passes the results to the matching concrete transformation's constructor.
 * The base class keeps the converted values in final fields and hands them out through accessors.
 * Nested apply items are converted by a fresh ApplyHandler. An absent distance becomes -1 and an
 * absent keep-start flag becomes false.
 */
package com.sap.cds.adapter.odata.v4.query.apply;

import com.sap.cds.adapter.odata.v4.query.ExpressionParser;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.transformation.CqnAncestorsTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;

import java.util.List;

import org.apache.olingo.server.api.uri.queryoption.ApplyItem;
import org.apache.olingo.server.api.uri.queryoption.apply.Ancestors;
import org.apache.olingo.server.api.uri.queryoption.apply.Descendants;
import org.apache.olingo.server.api.uri.queryoption.apply.HierarchicalSubsetTransformation;

public abstract class HierarchySubsetTransformation {

	/**
	 * Target type of the hierarchy, resolved by the ExpressionParser from the request's
	 * hierarchy-nodes expression.
	 */
	private final CqnStructuredTypeRef hierarchyReference;
	private final String hierarchyQualifier;
	private final CqnElementRef nodeProperty;
	private final List<CqnTransformation> transformations;
	/**
	 * Holds -1 when the request gives no distance, so callers must treat negative values as "not
	 * specified".
	 */
	private final int distanceFromStart;
	private final boolean keepStart;

	public HierarchySubsetTransformation(CqnStructuredTypeRef hierarchyReference, String hierarchyQualifier,
			CqnElementRef nodeProperty, List<CqnTransformation> transformations, int distanceFromStart,
			boolean keepStart) {
		this.hierarchyReference = hierarchyReference;
		this.hierarchyQualifier = hierarchyQualifier;
		this.nodeProperty = nodeProperty;
		this.transformations = transformations;
		this.distanceFromStart = distanceFromStart;
		this.keepStart = keepStart;
	}

	/**
	 * Conversion happens eagerly here: every converter getter runs once, in argument order, before
	 * the transformation exists.
	 */
	public static CqnAncestorsTransformation ancestors(Ancestors ancestors, ExpressionParser expressionParser) {
		ParamConverter converter = new ParamConverter(ancestors, expressionParser);
		return new AncestorsTransformation(converter.hierarchyReference(), converter.hierarchyQualifier(),
				converter.nodeProperty(), converter.transformations(), converter.distanceFromStart(),
				converter.keepStart());
	}

	/**
	 * Declared with the general CqnTransformation return type, unlike ancestors, which returns the
	 * more specific ancestors interface.
	 */
	public static CqnTransformation descendants(Descendants descendants, ExpressionParser expressionParser) {
		ParamConverter converter = new ParamConverter(descendants, expressionParser);
		return new DescendantsTransformation(converter.hierarchyReference(), converter.hierarchyQualifier(),
				converter.nodeProperty(), converter.transformations(), converter.distanceFromStart(),
				converter.keepStart());
	}

	/**
	 * Stateless apart from its two references; each getter recomputes its value from the Olingo
	 * object on every call.
	 */
	private static class ParamConverter {

		private ExpressionParser parser;
		private HierarchicalSubsetTransformation transformation;

		public ParamConverter(HierarchicalSubsetTransformation transformation, ExpressionParser expressionParser) {
			this.transformation = transformation;
			this.parser = expressionParser;
		}

		CqnStructuredTypeRef hierarchyReference() {
			return parser.getTargetTypeRef(transformation.getHierarchyReference());
		}

		String hierarchyQualifier() {
			return transformation.getHierarchyQualifier();
		}

		CqnElementRef nodeProperty() {
			// The node property path is split into segments by the parser and rebuilt as a CQN
			// element reference.
			return CQL.get(parser.toSegmentList(transformation.getNodeProperty()));
		}

		List<CqnTransformation> transformations() {
			List<ApplyItem> applies = transformation.getTransformations();
			// A new ApplyHandler is created on every call, so calling transformations() twice
			// converts the nested items twice.
			ApplyHandler applyHandler = new ApplyHandler(applies, parser);
			return applyHandler.getTransformations(0);
		}

		int distanceFromStart() {
			// The Olingo value may be null; e.g. a distance of 2 yields 2, while an omitted
			// distance yields -1.
			return transformation.getDistanceFromStart() != null ? transformation.getDistanceFromStart().intValue()
					: -1;
		}

		boolean keepStart() {
			// Boolean.TRUE.equals maps both null and false to false, so only an explicit true
			// keeps the start node.
			return Boolean.TRUE.equals(transformation.isKeepStart());
		}

	}

	public CqnStructuredTypeRef hierarchyReference() {
		return hierarchyReference;
	}

	public String hierarchyQualifier() {
		return hierarchyQualifier;
	}

	public CqnElementRef nodeProperty() {
		return nodeProperty;
	}

	public List<CqnTransformation> transformations() {
		return transformations;
	}

	public int distanceFromStart() {
		return distanceFromStart;
	}

	public boolean keepStart() {
		return keepStart;
	}

}
