package com.sap.cds.adapter.odata.v4.query.search;

import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.Disjunction;
import com.sap.cds.impl.builder.model.Negation;
import com.sap.cds.impl.builder.model.SearchPredicate;
import com.sap.cds.ql.Predicate;

import java.util.Locale;

import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.uri.queryoption.search.SearchBinary;
import org.apache.olingo.server.api.uri.queryoption.search.SearchExpression;

/**
 * Converts an OData $search tree into a CQN predicate by recursion, one level per nesting level of
 * the search expression.
 */
public class SearchTraverser {

	/**
	 * The locale is only passed to the exceptions thrown for unsupported input.
	 */
	public static Predicate toCqnPredicate(final SearchExpression expr, Locale locale) throws ODataApplicationException {
		if (expr.isSearchBinary()) {
			final SearchBinary binary = expr.asSearchBinary();

			switch (binary.getOperator()) {
			case AND:
				return new Conjunction(toCqnPredicate(binary.getLeftOperand(), locale),
										toCqnPredicate(binary.getRightOperand(), locale));
			case OR:
				return new Disjunction(toCqnPredicate(binary.getLeftOperand(), locale),
										toCqnPredicate(binary.getRightOperand(), locale));
			default:
				throw new ODataApplicationException("Illegal binary operator: " + binary.getOperator(),
												   HttpStatusCode.BAD_REQUEST.getStatusCode(), locale);
			}

		} else if (expr.isSearchUnary()) {
			// NOT wraps the converted operand as a whole and is not pushed down into it.
			return Negation.not(toCqnPredicate(expr.asSearchUnary().getOperand(), locale));

		} else if (expr.isSearchTerm()) {
			// Each term becomes its own search predicate. Terms are combined only by the AND, OR
			// and NOT nodes above.
			return new SearchPredicate(expr.asSearchTerm().getSearchTerm());
		}

		// Anything that is neither binary, unary nor a term is rejected with 400.
		throw new ODataApplicationException("Unsupported expression of type: " + expr.getClass().getName(),
				  HttpStatusCode.BAD_REQUEST.getStatusCode(), locale);
	}
}
