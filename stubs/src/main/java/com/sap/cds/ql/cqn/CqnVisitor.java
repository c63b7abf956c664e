// Stand-in for the service runtime, which cannot be had here: a visitor called by CqnToken.accept for every node of a tree; all methods do nothing by default.
package com.sap.cds.ql.cqn;

public interface CqnVisitor {

	default void visit(CqnElementRef ref) {
	}

	default void visit(CqnStructuredTypeRef ref) {
	}

	default void visit(CqnLiteral<?> literal) {
	}

	default void visit(CqnNullValue nullValue) {
	}

	default void visit(CqnParameter parameter) {
	}

	default void visit(CqnPlain plain) {
	}

	default void visit(CqnFunc func) {
	}

	default void visit(CqnArithmeticExpression expression) {
	}

	default void visit(CqnComparisonPredicate comparison) {
	}

	default void visit(CqnConnectivePredicate connective) {
	}

	default void visit(CqnNegation negation) {
	}

	default void visit(CqnInPredicate in) {
	}

	default void visit(CqnExistsSubquery exists) {
	}

	default void visit(CqnMatchPredicate match) {
	}

	default void visit(CqnSearchPredicate search) {
	}

}
