// Stand-in for the service runtime, which cannot be had here: a value: element reference, literal, null, parameter, function call, arithmetic expression, plain.
package com.sap.cds.ql.cqn;

public interface CqnValue extends CqnToken {

	default boolean isRef() {
		return this instanceof CqnElementRef;
	}

	default CqnElementRef asRef() {
		return (CqnElementRef) this;
	}

	default boolean isLiteral() {
		return this instanceof CqnLiteral;
	}

	default CqnLiteral<?> asLiteral() {
		return (CqnLiteral<?>) this;
	}

	default boolean isNullValue() {
		return this instanceof CqnNullValue;
	}

	default boolean isParameter() {
		return this instanceof CqnParameter;
	}

	default CqnParameter asParameter() {
		return (CqnParameter) this;
	}

	default boolean isFunction() {
		return this instanceof CqnFunc;
	}

	default CqnFunc asFunction() {
		return (CqnFunc) this;
	}

	default boolean isArithmeticExpression() {
		return this instanceof CqnArithmeticExpression;
	}

	default CqnArithmeticExpression asArithmeticExpression() {
		return (CqnArithmeticExpression) this;
	}

}
