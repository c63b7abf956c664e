/*
 * Converts a parsed $search expression tree into a CQN predicate by recursing over its nodes. AND
 * and OR nodes become a conjunction and a disjunction of their converted operands, a unary node
 * becomes a negation, and each term becomes a search predicate on its text. Any other node or
 * binary operator ends the request with a search-parsing error.
 */
package com.sap.cds.adapter.odata.v4.query.apply;

import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.Disjunction;
import com.sap.cds.impl.builder.model.Negation;
import com.sap.cds.impl.builder.model.SearchPredicate;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import org.apache.olingo.server.api.uri.queryoption.SearchOption;
import org.apache.olingo.server.api.uri.queryoption.search.SearchBinary;
import org.apache.olingo.server.api.uri.queryoption.search.SearchExpression;

public class SearchConverter {

	private SearchConverter() {
	}

	public static CqnPredicate convertSearchOption(SearchOption searchOption) {
		return toCqnPredicate(searchOption.getSearchExpression());
	}

	private static Predicate toCqnPredicate(final SearchExpression expr) {
		if (expr.isSearchBinary()) {
			final SearchBinary binary = expr.asSearchBinary();

			switch (binary.getOperator()) {
			case AND:
				// Both operands are converted before they are joined, so an error anywhere in
				// either subtree aborts the whole conversion.
				return new Conjunction(toCqnPredicate(binary.getLeftOperand()),
										toCqnPredicate(binary.getRightOperand()));
			case OR:
				return new Disjunction(toCqnPredicate(binary.getLeftOperand()),
										toCqnPredicate(binary.getRightOperand()));
			default:
				// Illegal binary operator
				throw new ErrorStatusException(CdsErrorStatuses.SEARCH_PARSING_FAILED);
			}

		} else if (expr.isSearchUnary()) {
			// The single operand is converted first, and then its predicate is negated.
			return Negation.not(toCqnPredicate(expr.asSearchUnary().getOperand()));

		} else if (expr.isSearchTerm()) {
			return new SearchPredicate(expr.asSearchTerm().getSearchTerm());
		}

		// Reached only when the node is neither binary, unary nor a term.
		throw new ErrorStatusException(CdsErrorStatuses.SEARCH_PARSING_FAILED);
	}
}
