// Stand-in for the service runtime, which cannot be had here: a comparison of two values.
package com.sap.cds.ql.cqn;

public interface CqnComparisonPredicate extends CqnPredicate {

	Operator operator();

	CqnValue left();

	CqnValue right();

	enum Operator {
		EQ("="), NE("<>"), GT(">"), GE(">="), LT("<"), LE("<="), IS("is"), IS_NOT("is not");

		private final String symbol;

		Operator(String symbol) {
			this.symbol = symbol;
		}

		public String symbol() {
			return symbol;
		}

		public static Operator fromSymbol(String symbol) {
			if ("!=".equals(symbol)) {
				return NE;
			}
			if ("==".equals(symbol)) {
				return EQ;
			}
			for (Operator op : values()) {
				if (op.symbol.equalsIgnoreCase(symbol)) {
					return op;
				}
			}
			throw new IllegalArgumentException("Unknown comparison operator: " + symbol);
		}
	}

}
