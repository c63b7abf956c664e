/*
 * Builds a CQN top-levels transformation from an OData custom function call in the Hierarchy
 * vocabulary. handles() matches the call by its full qualified name, and topLevels() then indexes
 * the call's parameters by name and converts each one. The hierarchy nodes go through the
 * ExpressionParser, while the qualifier and node property are taken from unquoted literal text.
 * Levels is parsed as a long, or -1 when absent. ExpandLevels is a JSON array deserialized into a
 * node-ID-to-levels map, or an empty map when absent.
 */
package com.sap.cds.adapter.odata.v4.query.apply;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.adapter.odata.v4.query.ExpressionParser;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.transformation.CqnTopLevelsTransformation;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.olingo.server.api.uri.UriParameter;
import org.apache.olingo.server.api.uri.queryoption.apply.CustomFunction;

public class TopLevelsTransformation implements CqnTopLevelsTransformation {

	/**
	 * Compared against the function's full qualified name in handles().
	 */
	private static final String NAME = "com.sap.vocabularies.Hierarchy.v1.TopLevels";

	private final CqnStructuredTypeRef hierarchyReference;
	private final String hierarchyQualifier;
	private final CqnElementRef nodeProperty;
	private final long levels;
	/**
	 * Keys are whatever Jackson produced for NodeID (for example a String or an Integer), so
	 * lookups must use a value of the same type.
	 */
	private final Map<Object, Long> expandLevels;

	public TopLevelsTransformation(CqnStructuredTypeRef hierarchyReference, String hierarchyQualifier,
			CqnElementRef nodeProperty, long levels, Map<Object, Long> expandLevels) {
		super();
		this.hierarchyReference = hierarchyReference;
		this.hierarchyQualifier = hierarchyQualifier;
		this.nodeProperty = nodeProperty;
		this.levels = levels;
		this.expandLevels = expandLevels;
	}

	public static CqnTopLevelsTransformation topLevels(CustomFunction custom, ExpressionParser expressionParser) {
		ParamConverter converter = new ParamConverter(custom, expressionParser);
		return new TopLevelsTransformation(converter.hierarchyReference(), converter.hierarchyQualifier(),
				converter.nodeProperty(), converter.levels(), converter.expandLevels());
	}

	private static class ParamConverter {

		private final ExpressionParser parser;
		private final Map<String, UriParameter> params;
		/**
		 * A single static mapper is shared by all converters; Jackson's ObjectMapper can be reused
		 * for reads across threads.
		 */
		private static final ObjectMapper mapper = new ObjectMapper();

		public ParamConverter(CustomFunction transformation, ExpressionParser expressionParser) {
			// Collectors.toMap throws IllegalStateException if the call repeats a parameter name.
			this.params = transformation.getParameters().stream()
					.collect(Collectors.toMap(UriParameter::getName, p -> p));
			this.parser = expressionParser;
		}

		CqnStructuredTypeRef hierarchyReference() {
			UriParameter ref = params.get("HierarchyNodes");
			return parser.getTargetTypeRef(ref.getExpression());
		}

		String hierarchyQualifier() {
			// The qualifier arrives as a string literal, e.g. 'H1' becomes H1.
			return unquote(params.get("HierarchyQualifier").getText());
		}

		CqnElementRef nodeProperty() {
			UriParameter node = params.get("NodeProperty");
			// The property is given as a literal naming a single element, which CQL.get wraps into
			// an element reference.
			return CQL.get(unquote(node.getText()));
		}

		Map<Object, Long> expandLevels() {
			String key = "ExpandLevels";
			if (!params.containsKey(key)) {
				return Map.of();
			}
			UriParameter node = params.get(key);
			// The array is passed as a quoted string literal, e.g. '[{"NodeID":"A","Levels":2}]',
			// and is unquoted before parsing.
			String jsonArray = unquote(node.getText());
			List<Map<String, Object>> deserialized;
			try {
				deserialized = mapper.readValue(jsonArray, new TypeReference<List<Map<String, Object>>>() {
				});
			} catch (JsonProcessingException e) {
				// Malformed JSON is a bad request.
				throw new ErrorStatusException(ErrorStatuses.BAD_REQUEST);
			}
			// Each object contributes NodeID to Levels, so the example above gives {A=2}. A
			// repeated NodeID makes toMap throw IllegalStateException.
			return deserialized.stream().collect(
					Collectors.toMap(m -> m.get("NodeID"),
					m -> ((Number)m.get("Levels")).longValue()));
		}

		long levels() {
			// Levels is integer literal text, e.g. "3" gives 3, and absence gives -1. Non-numeric
			// text throws NumberFormatException.
			return params.containsKey("Levels") ? Long.parseLong(params.get("Levels").getText()) : -1;
		}

	}

	private static String unquote(String text) {
		// Only text starting with a quote is changed, by dropping its first and last characters,
		// e.g. 'abc' becomes abc. Other text is returned unchanged.
		if (text.startsWith("'"))
		{
			text = text.substring(1,text.length()-1);
		}
		return text;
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

	public long levels() {
		return levels;
	}

	public Map<Object, Long> expandLevels() {
		return expandLevels;
	}

    /**
     * Only the namespace-qualified name is checked; parameters are not inspected until topLevels
     * runs.
     */
    public static boolean handles(CustomFunction function) {
        return NAME.equals(function.getFunction().getFullQualifiedName().
                        getFullQualifiedNameAsString());
    }

}
