package com.sap.cds.adapter.odata.v4.query.apply;

import com.sap.cds.adapter.odata.v4.query.ExpressionParser;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Value;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.util.Locale;
import java.util.Map;

import org.apache.olingo.server.api.uri.queryoption.apply.AggregateExpression.StandardMethod;

/**
 * Turns the aggregations of $apply into CQN aggregate functions.
 */
public class ElementAggregator {

	/** The virtual property that counts the rows, as in aggregate($count as n). */
	private static final String COUNT = "$count";

	/** Annotation of an element giving the aggregation used when none is named. */
	private static final String AGGREGATION_DEFAULT = "Aggregation.default";

	private final ExpressionParser expressionParser;

	public ElementAggregator(ExpressionParser expressionParser) {
		this.expressionParser = expressionParser;
	}

	/**
	 * Wraps the value in the aggregate function of the method, e.g. stock with sum gives
	 * sum(stock).
	 */
	public Value<?> toFunctionCall(Value<?> value, StandardMethod method) {
		return CQL.func(functionName(method.name()), value);
	}

	/**
	 * An aggregation that names no method, e.g. aggregate(stock as total), uses the aggregation
	 * that the element is annotated with (@Aggregation.default: #SUM). $count counts the rows.
	 */
	public Value<?> customAggregate(ElementRef<Object> ref) {
		if (COUNT.equals(ref.path())) {
			return CQL.count();
		}
		CdsElement element = expressionParser.getRootType().findElement(ref.path())
				.orElseThrow(() -> new ErrorStatusException(ErrorStatuses.BAD_REQUEST));
		Object method = element.getAnnotationValue(AGGREGATION_DEFAULT)
				.orElseThrow(() -> new ErrorStatusException(ErrorStatuses.NOT_IMPLEMENTED));
		// an enum value reads as {"#": "SUM"} from the model
		if (method instanceof Map<?, ?> symbol) {
			method = symbol.get("#");
		}
		return CQL.func(functionName(String.valueOf(method).replace("#", "")), ref);
	}

	private static String functionName(String method) {
		switch (method.toUpperCase(Locale.ROOT)) {
		case "AVERAGE":
		case "AVG":
			return "avg";
		case "COUNT_DISTINCT":
		case "COUNTDISTINCT":
			return "countdistinct";
		case "SUM":
		case "MIN":
		case "MAX":
		case "COUNT":
			return method.toLowerCase(Locale.ROOT);
		default:
			throw new ErrorStatusException(ErrorStatuses.NOT_IMPLEMENTED);
		}
	}
}
