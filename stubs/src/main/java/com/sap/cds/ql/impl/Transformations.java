// Stand-in for the service runtime, which cannot be had here: the $apply transformations (filter, search, orderby, top, skip, aggregate, groupby, compute) and their row types.
package com.sap.cds.ql.impl;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.transformation.CqnAggregateTransformation;
import com.sap.cds.ql.cqn.transformation.CqnComputeTransformation;
import com.sap.cds.ql.cqn.transformation.CqnFilterTransformation;
import com.sap.cds.ql.cqn.transformation.CqnGroupByTransformation;
import com.sap.cds.ql.cqn.transformation.CqnOrderByTransformation;
import com.sap.cds.ql.cqn.transformation.CqnSearchTransformation;
import com.sap.cds.ql.cqn.transformation.CqnSkipTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTopTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;

public final class Transformations {

	private Transformations() {
	}

	static String json(String kind, JsonNode value) {
		ObjectNode o = Json.F.objectNode();
		o.set(kind, value);
		return Json.text(o);
	}

	public record Filter(CqnPredicate filter) implements CqnFilterTransformation {
		@Override
		public String toJson() {
			return json("filter", Json.xpr(filter));
		}
	}

	public record Search(CqnPredicate search) implements CqnSearchTransformation {
		@Override
		public String toJson() {
			return json("search", Json.xpr(search));
		}
	}

	public record OrderBy(List<CqnSortSpecification> orderBy) implements CqnOrderByTransformation {
		public OrderBy {
			orderBy = List.copyOf(orderBy);
		}

		@Override
		public String toJson() {
			return json("orderBy", Json.array(orderBy));
		}
	}

	public record Top(long top) implements CqnTopTransformation {
		@Override
		public String toJson() {
			return json("top", Json.F.numberNode(top));
		}
	}

	public record Skip(long skip) implements CqnSkipTransformation {
		@Override
		public String toJson() {
			return json("skip", Json.F.numberNode(skip));
		}
	}

	public record Aggregate(List<CqnSelectListValue> aggregations) implements CqnAggregateTransformation {
		public Aggregate {
			aggregations = List.copyOf(aggregations);
		}

		@Override
		public String toJson() {
			return json("aggregate", Json.array(aggregations));
		}
	}

	public record GroupBy(List<CqnValue> dimensions, List<CqnTransformation> transformations)
			implements CqnGroupByTransformation {
		public GroupBy {
			dimensions = List.copyOf(dimensions);
			transformations = List.copyOf(transformations);
		}

		@Override
		public String toJson() {
			ObjectNode o = Json.F.objectNode();
			o.set("dimensions", Json.array(dimensions));
			ArrayNode t = o.putArray("transformations");
			transformations.forEach(x -> t.add(Json.of(x)));
			return json("groupBy", o);
		}
	}

	public record Compute(List<CqnSelectListValue> computations) implements CqnComputeTransformation {
		public Compute {
			computations = List.copyOf(computations);
		}

		@Override
		public String toJson() {
			return json("compute", Json.array(computations));
		}
	}

	public static List<String> elementNames(CdsStructuredType type) {
		return RowType.names(type);
	}

	/**
	 * The row type with the named elements of the input and one element per value (named by its
	 * alias).
	 */
	public static CdsStructuredType rowType(CdsStructuredType input, List<String> keep,
			List<? extends CqnSelectListValue> values) {
		RowType row = new RowType(input);
		for (String name : keep) {
			input.findElement(name).ifPresent(row::keep);
		}
		for (CqnSelectListValue v : values) {
			row.add(v.displayName(), baseType(input, v.value()));
		}
		return row;
	}

	/**
	 * The dimensions (the element of their first segment) and the aggregates of the nested
	 * transformations.
	 */
	public static CdsStructuredType groupByRowType(CdsStructuredType input, CqnGroupByTransformation groupBy) {
		List<String> keep = new ArrayList<>();
		for (CqnValue d : groupBy.dimensions()) {
			if (d.isRef()) {
				keep.add(d.asRef().segments().get(0).id());
			}
		}
		List<CqnSelectListValue> values = new ArrayList<>();
		for (CqnTransformation t : groupBy.transformations()) {
			if (t instanceof CqnAggregateTransformation a) {
				values.addAll(a.aggregations());
			} else if (t instanceof CqnComputeTransformation c) {
				values.addAll(c.computations());
			}
		}
		return rowType(input, keep, values);
	}

	private static CdsBaseType baseType(CdsStructuredType input, CqnValue value) {
		if (value.isRef()) {
			CdsElement element = input.findElement(value.asRef().path()).orElse(null);
			if (element != null && element.getType().isSimple()) {
				return ((CdsSimpleType) element.getType()).getType();
			}
			return CdsBaseType.STRING;
		}
		if (value.isLiteral()) {
			Object v = value.asLiteral().value();
			if (v instanceof Integer) {
				return CdsBaseType.INTEGER;
			}
			if (v instanceof Long) {
				return CdsBaseType.INT64;
			}
			if (v instanceof Number) {
				return CdsBaseType.DECIMAL;
			}
			if (v instanceof Boolean) {
				return CdsBaseType.BOOLEAN;
			}
			return CdsBaseType.STRING;
		}
		if (value.isFunction()) {
			CqnFunc func = value.asFunction();
			switch (func.func()) {
			case "count":
			case "countdistinct":
				return CdsBaseType.INT64;
			case "avg":
			case "average":
				return CdsBaseType.DECIMAL;
			case "sum":
			case "min":
			case "max":
				return func.args().isEmpty() ? CdsBaseType.DECIMAL : baseType(input, func.args().get(0));
			case "length":
			case "indexof":
			case "year":
			case "month":
			case "day":
			case "hour":
			case "minute":
			case "second":
				return CdsBaseType.INTEGER;
			case "date":
				return CdsBaseType.DATE;
			case "time":
				return CdsBaseType.TIME;
			case "round":
			case "floor":
			case "ceiling":
				return CdsBaseType.DECIMAL;
			default:
				return CdsBaseType.STRING;
			}
		}
		return CdsBaseType.DECIMAL;
	}

}
