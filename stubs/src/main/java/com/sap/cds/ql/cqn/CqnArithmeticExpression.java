// Stand-in for the service runtime, which cannot be had here: a binary arithmetic expression.
package com.sap.cds.ql.cqn;

public interface CqnArithmeticExpression extends CqnValue {

	Operator operator();

	CqnValue left();

	CqnValue right();

	enum Operator {
		ADD("+"), SUB("-"), MUL("*"), DIV("/");

		private final String symbol;

		Operator(String symbol) {
			this.symbol = symbol;
		}

		public String symbol() {
			return symbol;
		}
	}

}
