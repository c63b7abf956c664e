/*
 * Translates an OData $filter expression tree from Olingo into CQL predicates and values. Olingo
 * visits the leaves first: visitLiteral gives CQL literals and visitMember gives element
 * references. Their results are passed upward as the operands of visitBinaryOperator and the
 * parameters of visitMethodCall, typed as Object, so each of those methods casts them back to
 * Value or Predicate. The class holds no fields, so each result depends only on the arguments of
 * that visit. Node kinds with no translation throw an ODataApplicationException with status 501.
 */
package com.sap.cds.adapter.odata.v4.query.filter;

import com.sap.cds.adapter.odata.v4.utils.TypeConverterUtils;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Literal;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Value;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

import org.apache.olingo.commons.api.edm.EdmEnumType;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind;
import org.apache.olingo.server.api.uri.queryoption.expression.Expression;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitException;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitor;
import org.apache.olingo.server.api.uri.queryoption.expression.Member;
import org.apache.olingo.server.api.uri.queryoption.expression.MethodKind;
import org.apache.olingo.server.api.uri.queryoption.expression.UnaryOperatorKind;

public class ExpressionVisitorImpl<T> implements ExpressionVisitor<Object> {

	@Override
	public Object visitBinaryOperator(final BinaryOperatorKind operator, final Object left, final Object right)
			throws ODataApplicationException {

		// Each case relies on the operands having come from earlier visits of this class, so the
		// casts match what those visits return.
		switch (operator) {
		case AND:
			// AND and OR need both operands to be predicates, such as comparison results; an
			// arithmetic or member operand fails the cast.
			return ((Predicate) left).and((Predicate) right);
		case OR:
			return ((Predicate) left).or((Predicate) right);
		case EQ:
			// A null operand is what visitLiteral returns when the literal has no text or type, so
			// comparing with it becomes a null test on the other side; for example, name eq null
			// becomes name IS NULL.
			if (left == null && right != null) {
				return ((Value<?>) right).isNull();
			} else if (right == null && left != null) {
				return ((Value<?>) left).isNull();
			} else if (left != null) {
				return ((Value<?>) left).eq(right);
			} else {
				// When both sides are null, equality holds, so a constant true predicate is
				// returned.
				return CQL.literal(true).eq(true);
			}
		case NE:
			if (left == null && right != null) {
				return ((Value<?>) right).isNotNull();
			} else if (right == null && left != null) {
				return ((Value<?>) left).isNotNull();
			} else if (left != null) {
				return ((Value<?>) left).ne(right);
			} else {
				// When both sides are null, inequality is false, so the predicate true = false is
				// returned.
				return CQL.literal(true).eq(false);
			}
		case GE:
			// Ordering comparisons have no null handling; the left operand is cast and used
			// directly.
			return ((Value<?>) left).ge(right);
		case GT:
			return ((Value<?>) left).gt(right);
		case LE:
			return ((Value<?>) left).le(right);
		case LT:
			return ((Value<?>) left).lt(right);
		case ADD:
			// Arithmetic returns a Value rather than a Predicate, so it can feed a comparison
			// further up the tree, as in price add 5 gt 10.
			return ((Value<?>) left).plus((Value<?>) right);
		case SUB:
			return ((Value<?>) left).minus((Value<?>) right);
		case MUL:
			return ((Value<?>) left).times((Value<?>) right);
		case DIV:
			return ((Value<?>) left).dividedBy((Value<?>) right);

		default:
			// Any other operator, such as MOD or HAS, is reported as 501.
			throw new ODataApplicationException("Operator " + operator + " is not yet supported",
					HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ROOT);
		}
	}

	@Override
	public Object visitUnaryOperator(UnaryOperatorKind operator, Object operand)
			throws ExpressionVisitException, ODataApplicationException {
		throw new ODataApplicationException("Not implemented",
				HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ROOT);
	}

	@Override
	public Object visitMethodCall(MethodKind method, List<Object> parameters)
			throws ExpressionVisitException, ODataApplicationException {

		// The first argument is always the string being operated on. A method without arguments,
		// such as now(), has no case below and ends in the 501.
		final Value<?> value = parameters.isEmpty() ? null : (Value<?>) parameters.get(0);
		// The name is upper-cased with a fixed locale so that the case labels match under any
		// default locale.
		String func = method.name().toUpperCase(Locale.US);

		switch (func) {
			case "TOUPPER":
				return value.toUpper();
			case "TOLOWER":
				return value.toLower();
			case "LENGTH":
			case "TRIM":
				// These two are passed on as a generic CQL function, named by the enum constant,
				// with the first parameter as the only argument.
				return CQL.func(method.name(), value);
			case "SUBSTRING":
				// start stays null only with fewer than two parameters, and that count falls to
				// the default branch below.
				Value<Integer> start = null;

				if (parameters.size() >= 2) {
					start = (Value<Integer>) parameters.get(1);
				}

				// Two parameters mean substring from start to the end, and three add a length; for
				// substring(Name,1,3), value is Name, start is 1 and length is 3. Any other count
				// gives 400.
				switch (parameters.size()) {
					case 2:
						return value.substring(start);
					case 3:
						final Value<Integer> length = (Value<Integer>) parameters.get(2);
						return value.substring(start, length);
					default: {
						final String message = MessageFormat.format("subtring method with unexpected number of parameters", method.name());
						throw new ODataApplicationException(message, HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT);
					}
				}
			case "CONTAINS": {
				// The second parameter is the text searched for; for contains(Name,'ab'), value is
				// the Name reference and substring is the literal 'ab'.
				final Value<String> substring = (Value<String>) parameters.get(1);
				return value.contains(substring);
			}
			case "STARTSWITH": {
				final Value<String> prefix = (Value<String>) parameters.get(1);
				return value.startsWith(prefix);
			}
			case "ENDSWITH": {
				final Value<String> suffix = (Value<String>) parameters.get(1);
				return value.endsWith(suffix);
			}
		}

		// Reached for every method kind without a case above, for example year or round.
		final String message = MessageFormat.format("The method {0} is not implemented", method.name());

		throw new ODataApplicationException(message, HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ROOT);
	}

	@Override
	public Object visitLambdaExpression(final String lambdaFunction, final String lambdaVariable,
			final Expression expression) throws ODataApplicationException {
		// The lambda operators any and all are not translated.
		throw new ODataApplicationException("Not implemented",
				HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ROOT);
	}

	@Override
	public Literal<?> visitLiteral(org.apache.olingo.server.api.uri.queryoption.expression.Literal literal)
			throws ExpressionVisitException, ODataApplicationException {

		if ((literal.getText() == null) || (literal.getType() == null)) {
			return null; // This should not happen
		}

		// TypeConverterUtils turns the literal text into a Java value according to its EDM type,
		// and the result is wrapped as a CQL literal.
		Object literalValue = TypeConverterUtils.convertToType(literal.getType(), literal.getText());
		return CQL.literal(literalValue);
	}

	@Override
	public ElementRef<?> visitMember(final Member member) {

		final List<UriResource> uriResourceParts = member.getResourcePath().getUriResourceParts();

		// Each URI resource part becomes one segment of the element reference through its
		// toString, in path order, so a navigation path yields a multi-segment reference.
		return ElementRefImpl.element(uriResourceParts.stream().map(Object::toString).toArray(String[]::new));
	}

	@Override
	public Object visitAlias(String aliasName) throws ODataApplicationException {
		throw new ODataApplicationException("Not implemented",
				HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ROOT);
	}

	@Override
	public Object visitTypeLiteral(EdmType type) throws ODataApplicationException {
		throw new ODataApplicationException("Not implemented",
				HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ROOT);
	}

	@Override
	public Object visitLambdaReference(String variableName) throws ODataApplicationException {
		throw new ODataApplicationException("Not implemented",
				HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ROOT);
	}

	@Override
	public Object visitEnum(EdmEnumType type, List enumValues)
			throws ODataApplicationException {
		throw new ODataApplicationException("Not implemented",
				HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ROOT);
	}

	@Override
	public Predicate visitBinaryOperator(final BinaryOperatorKind operator, final Object left, final List<Object> right)
			throws ODataApplicationException {
		// For IN, the right-hand list holds already visited values, which are copied into an array
		// for the CQL in predicate, as in status in ('A','B').
		if (operator == BinaryOperatorKind.IN) {
			Value<?>[] items = right.toArray(new Value<?>[right.size()]);
			return ((Value<?>) left).in(items);
		} else {
			// Other list operators are not translated and give 501.
			throw new ODataApplicationException("Not implemented",
					HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ROOT);
		}
	}
}
