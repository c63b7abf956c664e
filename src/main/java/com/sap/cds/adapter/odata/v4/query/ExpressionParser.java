/*
 * Translates Apache Olingo OData expression trees into CDS Query Notation values, predicates and
 * references. Each public parse method creates a new inner visitor, walks the expression, casts
 * the result to the CQN kind the caller wants and wraps visitor failures in an
 * ErrorStatusException. Member paths become ref segments through toSegmentList. That method starts
 * at the root type and steps through structured elements and association targets, remapping each
 * OData name with the mapper. Lambda any and all expressions build a second ExpressionParser
 * rooted at the navigation target, so paths inside the lambda resolve against that target.
 */
package com.sap.cds.adapter.odata.v4.query;

import com.google.common.annotations.VisibleForTesting;
import com.sap.cds.adapter.odata.v4.query.apply.ElementAggregator;
import com.sap.cds.adapter.odata.v4.utils.TypeConverterUtils;
import com.sap.cds.adapter.odata.v4.utils.mapper.EdmxFlavourMapper;
import com.sap.cds.impl.builder.model.CqnNull;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.util.CdsModelUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.olingo.commons.api.edm.EdmEnumType;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceKind;
import org.apache.olingo.server.api.uri.UriResourceLambdaAll;
import org.apache.olingo.server.api.uri.UriResourceLambdaAny;
import org.apache.olingo.server.api.uri.UriResourcePartTyped;
import org.apache.olingo.server.api.uri.queryoption.apply.AggregateExpression;
import org.apache.olingo.server.api.uri.queryoption.expression.Binary;
import org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind;
import org.apache.olingo.server.api.uri.queryoption.expression.Expression;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitException;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitor;
import org.apache.olingo.server.api.uri.queryoption.expression.Literal;
import org.apache.olingo.server.api.uri.queryoption.expression.Member;
import org.apache.olingo.server.api.uri.queryoption.expression.Method;
import org.apache.olingo.server.api.uri.queryoption.expression.MethodKind;
import org.apache.olingo.server.api.uri.queryoption.expression.Unary;
import org.apache.olingo.server.api.uri.queryoption.expression.UnaryOperatorKind;

public class ExpressionParser {

	/**
	 * Type that member paths are resolved against; its qualifier also prefixes segments that
	 * follow a $root part.
	 */
	private final CdsStructuredType rootType;
	/**
	 * Maps OData segment names to CDS element names, always relative to the structured type
	 * currently being walked.
	 */
	private final EdmxFlavourMapper elementMapper;

	public ExpressionParser(CdsStructuredType rootType, EdmxFlavourMapper elementMapper) {
		this.rootType = rootType;
		this.elementMapper = elementMapper;
	}

	/**
	 * Parse an OData expression into a value.
	 * @param expression - the OData expression
	 * @return the CQN value
	 */
	public CqnValue parseValue(Expression expression) {
		try {
			return (CqnValue) new ExpressionToCqnVisitor().accept(expression);
		} catch (ExpressionVisitException | ODataApplicationException e) {
			throw new ErrorStatusException(CdsErrorStatuses.VALUE_PARSING_FAILED, e);
		}
	}
	
	/**
	 * Parse an OData expression into a token.
	 * @param expression - the OData expression
	 * @return the CQN token
	 */
	public CqnToken parseToken(Expression expression) {
		try {
			return (CqnToken) new ExpressionToCqnVisitor().accept(expression);
		} catch (ExpressionVisitException | ODataApplicationException e) {
			throw new ErrorStatusException(CdsErrorStatuses.VALUE_PARSING_FAILED, e);
		}
	}

	/**
	 * Parse an OData expression into a {@link CqnStructuredTypeRef}.
	 * @param expression - the OData expression
	 * @return the CQN structured type reference
	 */
	public CqnStructuredTypeRef parseStructuredTypeRef(Expression expression) {
		try {
			return (CqnStructuredTypeRef) new ExpressionToCqnVisitor().accept(expression);
		} catch (ExpressionVisitException | ODataApplicationException e) {
			throw new ErrorStatusException(CdsErrorStatuses.VALUE_PARSING_FAILED, e);
		}
	}

	/**
	 * Parse an OData expression into a CQN filter.
	 * @param expression - the OData Filter expression
	 * @return the CQN filter
	 */
	public CqnPredicate parseFilter(Expression expression) {
		try {
			// Filter failures are reported with FILTER_PARSING_FAILED, while the other parse
			// methods use VALUE_PARSING_FAILED for the same exceptions.
			return (CqnPredicate) new ExpressionToCqnVisitor().accept(expression);
		} catch (ODataApplicationException | ExpressionVisitException e) {
			throw new ErrorStatusException(CdsErrorStatuses.FILTER_PARSING_FAILED, e);
		}
	}

	/**
	 * Walks the parts in order, carrying the current type; lambdaVariable parts (the variable
	 * before a path inside any or all) add nothing. Each remaining part is remapped against the
	 * current type before the type advances, so the order of parts matters.
	 */
	public List<CqnReference.Segment> toSegmentList(List<UriResource> uriResourceParts) {
		List<CqnReference.Segment> segmentList = new ArrayList<>();

		CdsStructuredType type = rootType;
		String prefix = null;
		for (UriResource part : uriResourceParts) {
			if (part.getKind() == UriResourceKind.root) {
				// For a root qualifier "my.Service", the prefix becomes "my.Service." and is
				// attached to the first id of the next segment, giving "my.Service.Books" for a
				// following "Books".
				prefix = rootType.getQualifier() + ".";
			} else if (part.getKind() != UriResourceKind.lambdaVariable) {
				// The type becomes null after a scalar or unknown element, so any further segment
				// in the path is rejected here.
				if (type == null) {
					throw new ErrorStatusException(CdsErrorStatuses.UNEXPECTED_URI_RESOURCE, part.getKind());
				}
				// A remapped name may contain dots; it is split below into separate ref segments,
				// so "address.city" yields the two segments "address" and "city".
				String segment = elementMapper.remap(part.getSegmentValue(), type);
				type = structuredType(type.findElement(segment).orElse(null));
				for (String id : segment.split("\\.")) {
					// The prefix is cleared after first use, so only the first id after a $root
					// part is qualified.
					if (prefix != null) {
						id = prefix + id;
						prefix = null;
					}
					segmentList.add(CQL.refSegment(id));
				}
				
			}
		}

		return segmentList;
	}

	public String remap(String element) {
		// Remaps a single name against the root type only, without walking a path.
		return elementMapper.remap(element, rootType);
	}

	/*
	 * This method tries to load the next segment of a path from the type
	 */
	private CdsStructuredType structuredType(CdsElement element) {
		// Returns null for a missing element or a scalar element, which makes toSegmentList reject
		// any later segment.
		if (element != null) {
			CdsType type = element.getType();
			if (type.isStructured()) {
				return type.as(CdsStructuredType.class);
			} else if (type.isAssociation()) {
				// continue with the association's target
				return type.as(CdsAssociationType.class).getTarget();
			}
		}
		return null;
	}

	public CdsStructuredType getRootType() {
		return rootType;
	}

	public CqnStructuredTypeRef getTargetTypeRef(Expression expression) {
		// The expression is cast to Member, so it must be a member path.
		List<UriResource> uriResourceParts = ((Member) expression).getResourcePath().getUriResourceParts();
		return getTargetTypeRef(uriResourceParts);
	}

	public CqnStructuredTypeRef getTargetTypeRef(List<UriResource> resources) {
		// The last resource must be typed, and its qualified type name (service namespace and
		// entity name) is used as the target entity name; an empty list is not accepted.
		UriResource ur = resources.get(resources.size() - 1);

		return CQL.to(((UriResourcePartTyped) ur).getType().getFullQualifiedName().getFullQualifiedNameAsString()).asRef();
	}

	/**
	 * Visitor to parse an expression tree into CQN.
	 */
	@VisibleForTesting
	class ExpressionToCqnVisitor implements ExpressionVisitor<Object> {

		/**
		 * Apache Olingo visits an AggregateExpression, e.g. the operand of an aggregate(...) call,
		 * as null, so operators and methods are walked here and an AggregateExpression goes to
		 * visitComputeAggregate.
		 */
		Object accept(Expression expression) throws ExpressionVisitException, ODataApplicationException {
			// A Binary with no right operand is the IN form, whose right side is a list; it is
			// visited element by element and routed to the list overload of visitBinaryOperator.
			// The left side is always visited first.
			if (expression instanceof Binary binary) {
				Object left = accept(binary.getLeftOperand());
				return binary.getRightOperand() != null ? visitBinaryOperator(binary.getOperator(), left, accept(binary.getRightOperand()))
						: visitBinaryOperator(binary.getOperator(), left, accept(binary.getExpressions()));
			} else if (expression instanceof Unary unary) {
				return visitUnaryOperator(unary.getOperator(), accept(unary.getOperand()));
			} else if (expression instanceof Method method) {
				// Parameters are converted before dispatch, so visitMethodCall receives CQN values
				// rather than Olingo expressions.
				return visitMethodCall(method.getMethod(), accept(method.getParameters()));
			} else if (expression instanceof AggregateExpression aggregate) {
				return visitComputeAggregate(aggregate);
			}
			// Literals, members and the other leaf nodes go through Olingo's own dispatch to the
			// matching visit method.
			return expression.accept(this);
		}

		private List<Object> accept(List<Expression> expressions) throws ExpressionVisitException, ODataApplicationException {
			// Results keep the order of the expressions; an empty list yields an empty list.
			List<Object> results = new ArrayList<>(expressions.size());
			for (Expression expression : expressions) {
				results.add(accept(expression));
			}
			return results;
		}

		@Override
		public Object visitBinaryOperator(BinaryOperatorKind operator, Object left, Object right) {
			switch (operator) {
			case AND:
				return ((Predicate) left).and((Predicate) right);
			case OR:
				return ((Predicate) left).or((Predicate) right);
			case EQ:

				// Equality of two predicates is expanded to (a and b) or (not a and not b). With a
				// true and b false, both clauses are false, so the result is false.
				if (left instanceof Predicate && right instanceof Predicate) {
					Predicate lhs = (Predicate) left;
					Predicate rhs = (Predicate) right;

					Predicate bothTrue = lhs.and(rhs);
					Predicate bothFalse = lhs.not().and(rhs.not());

					return bothTrue.or(bothFalse);
				} else {
					// Otherwise both sides are treated as values and compared with is.
					return ((Value<?>) left).is((Value<?>) right);
				}
			case NE:

				// Inequality of two predicates becomes (a or b) and (not a or not b), which is
				// true only when exactly one side holds. With both sides true, the second clause
				// fails.
				if (left instanceof Predicate && right instanceof Predicate) {
					Predicate lhs = (Predicate) left;
					Predicate rhs = (Predicate) right;

					Predicate eitherTrue = lhs.or(rhs);
					Predicate eitherFalse = lhs.not().or(rhs.not());

					return eitherTrue.and(eitherFalse);
				} else {
					return ((Value<?>) left).isNot((Value<?>) right);
				}
			case GE:
				return ((Value<?>) left).ge((Value<?>) right);
			case GT:
				return ((Value<?>) left).gt((Value<?>) right);
			case LE:
				return ((Value<?>) left).le((Value<?>) right);
			case LT:
				return ((Value<?>) left).lt((Value<?>) right);
			case ADD:
				// The arithmetic operators cast both operands to numeric values unchecked; the
				// casts are not verified at runtime.
				return ((Value<Number>) left).plus((Value<Number>) right);
			case SUB:
				return ((Value<Number>) left).minus((Value<Number>) right);
			case MUL:
				return ((Value<Number>) left).times((Value<Number>) right);
			case DIV:
				return ((Value<Number>) left).dividedBy((Value<Number>) right);
			default:
				// Operators without a case here, for example MOD or HAS, end in
				// UNSUPPORTED_OPERATOR.
				throw new ErrorStatusException(CdsErrorStatuses.UNSUPPORTED_OPERATOR, operator);
			}

		}

		@Override
		public Object visitUnaryOperator(final UnaryOperatorKind operator, Object operand) {
			switch (operator) {
			// NOT is the only unary operator handled; any other unary operator answers
			// NOT_IMPLEMENTED.
			case NOT:
				return ((Predicate) operand).not();
			default:
				throw new ErrorStatusException(ErrorStatuses.NOT_IMPLEMENTED);
			}
		}

		@Override
		public Object visitMethodCall(final MethodKind methodCall, List<Object> parameters) {
			// Every supported method expects its first parameter to be the value it acts on; one
			// without parameters, such as now(), is not supported.
			Value<?> value = parameters.isEmpty() ? null : (Value<?>) parameters.get(0);
			Object result;
			switch (methodCall) {
			case CONCAT:
				// Two-argument string methods take their second operand from parameter index 1.
				result = value.concat((Value<String>) parameters.get(1));
				break;
			case TOUPPER:
				result = value.toUpper();
				break;
			case TOLOWER:
				result = value.toLower();
				break;
			case LENGTH:
				result = value.length();
				break;
			case INDEXOF:
				result = value.indexOf((Value<String>) parameters.get(1));
				break;
			case TRIM:
				result = value.trim();
				break;
			case SUBSTRING:
				// substring(name,1) has two parameters and keeps everything from the start index;
				// substring(name,1,2) has three and also passes the length. Any other count throws
				// INVALID_SUBSTRING.
				Value<Integer> start = null;
				if (parameters.size() >= 2) {
					start = (Value<Integer>) parameters.get(1);
				}
				switch (parameters.size()) {
				case 2:
					result = value.substring(start);
					break;
				case 3:
					Value<Integer> length = (Value<Integer>) parameters.get(2);
					result = value.substring(start, length);
					break;
				default:
					throw new ErrorStatusException(CdsErrorStatuses.INVALID_SUBSTRING);
				}
				break;
			case ROUND:
				result = value.round();
				break;
			case FLOOR:
				result = value.floor();
				break;
			case CEILING:
				result = value.ceiling();
				break;
			case CONTAINS:
				Value<String> substring = (Value<String>) parameters.get(1);
				result = value.contains(substring);
				break;
			case STARTSWITH:
				Value<String> prefix = (Value<String>) parameters.get(1);
				result = value.startsWith(prefix);
				break;
			case ENDSWITH:
				Value<String> suffix = (Value<String>) parameters.get(1);
				result = value.endsWith(suffix);
				break;
			case COMPUTE_AGGREGATE:
				// The first parameter is returned unchanged, because the aggregate itself was
				// already built by visitComputeAggregate.
				result = value;
				break;
			case YEAR:
				result = value.year();
				break;
			case MONTH:
				result = value.month();
				break;
			case DAY:
				result = value.day();
				break;
			case HOUR:
				result = value.hour();
				break;
			case MINUTE:
				result = value.minute();
				break;
			case SECOND:
				result = value.second();
				break;
			case DATE:
				result = value.date();
				break;
			case TIME:
				result = value.time();
				break;
			default:
				// Any method without a case, for example now() or matchesPattern, is rejected with
				// its enum name.
				throw new ErrorStatusException(CdsErrorStatuses.UNSUPPORTED_METHOD, methodCall.name());
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		private Predicate matchesPattern(Value<?> value, List<Object> parameters) {
			String options = (parameters.size() > 1) ? //
					((Value<String>) parameters.get(1)).asLiteral().asString().value() : "";
			if (options.isBlank()) {
				return ((Value<String>) value).matchesPattern((Value<String>) parameters.get(0));
			} else {
				return ((Value<String>) value).matchesPattern((Value<String>) parameters.get(0), CQL.val(options));
			}
		}

		@Override
		public Object visitLambdaExpression(String lambdaFunction, String lambdaVariable, Expression expression) {
			throw new ErrorStatusException(ErrorStatuses.NOT_IMPLEMENTED);
		}

		@Override
		public Value<?> visitLiteral(Literal literal) {
			// A literal without text or without a type becomes the CQN null value.
			if (literal.getText() != null && literal.getType() != null) {
				// The text is converted to a Java value matching the literal's EDM type before it
				// is wrapped as a CQN value.
				Object literalValue = TypeConverterUtils.convertToType(literal.getType(), literal.getText());
				return CQL.val(literalValue);
			}
			return (Value<?>) CqnNull.getInstance();
		}

		@Override
		public CqnToken visitMember(Member member) throws ExpressionVisitException, ODataApplicationException {

			List<UriResource> uriResourceParts = member.getResourcePath().getUriResourceParts();
			// The kind of the last part decides the result: an any or all lambda, an entity-set
			// reference, or a plain element reference.
			UriResource lastPart = uriResourceParts.get(uriResourceParts.size() - 1);
			if (lastPart.getKind() == UriResourceKind.lambdaAny) {
				// The path without its lambda part becomes the navigation ref. The lambda's
				// expression is parsed by a parser rooted at the target type that CdsModelUtils
				// computes from that path.
				StructuredType<?> ref = CQL.to(ExpressionParser.this
						.toSegmentList(uriResourceParts.subList(0, uriResourceParts.size() - 1)));
				UriResourceLambdaAny lambdaAny = (UriResourceLambdaAny) lastPart;
				if (lambdaAny.getExpression() != null) {
					CdsStructuredType target = CdsModelUtils.target(rootType, ref.asRef().segments());
					CqnPredicate pred = (CqnPredicate) lambdaAny.getExpression()
							.accept((new ExpressionParser(target, elementMapper)).new ExpressionToCqnVisitor());
					return ref.anyMatch(pred);
				} else {
					// any() without a condition becomes an exists check on the navigation.
					return ref.exists();
				}
			} else if (lastPart.getKind() == UriResourceKind.lambdaAll) {
				StructuredType<?> ref = CQL.to(
						ExpressionParser.this.toSegmentList(uriResourceParts.subList(0, uriResourceParts.size() - 1)));
				UriResourceLambdaAll lambdaAll = (UriResourceLambdaAll) lastPart;
				// Unlike any, this branch does not check for a missing condition before visiting
				// the expression.
				CdsStructuredType target = CdsModelUtils.target(rootType, ref.asRef().segments());
				Predicate pred = (Predicate) lambdaAll.getExpression()
						.accept((new ExpressionParser(target, elementMapper)).new ExpressionToCqnVisitor());
				return ref.allMatch(pred);
			} else if (lastPart.getKind() == UriResourceKind.entitySet) {
				// A path ending in an entity set becomes a structured type ref;
				// parseStructuredTypeRef relies on this.
				return CQL.to(ExpressionParser.this.toSegmentList(uriResourceParts)).asRef();
			}

			// All other paths become element refs, with names remapped segment by segment.
			return CQL.get(ExpressionParser.this.toSegmentList(uriResourceParts));
		}

		@Override
		public Object visitAlias(String aliasName) {
			throw new ErrorStatusException(ErrorStatuses.NOT_IMPLEMENTED);
		}

		@Override
		public Object visitTypeLiteral(EdmType type) {
			throw new ErrorStatusException(ErrorStatuses.NOT_IMPLEMENTED);
		}

		@Override
		public Object visitLambdaReference(String variableName) {
			throw new ErrorStatusException(ErrorStatuses.NOT_IMPLEMENTED);
		}

		@Override
		public Object visitEnum(EdmEnumType type, List enumValues) {
			throw new ErrorStatusException(ErrorStatuses.NOT_IMPLEMENTED);
		}

		@SuppressWarnings("unchecked")
		@Override
		public Predicate visitBinaryOperator(BinaryOperatorKind operator, Object left, List<Object> right) {
			if (operator == BinaryOperatorKind.IN) {
				// Each item on the right must already be a CQN value; the items are copied into an
				// array for the in predicate.
				Value<Object>[] items = right.toArray(new Value[right.size()]);
				return ((Value<Object>) left).in(items);
			}
			// The list form of any operator other than IN is not supported.
			throw new ErrorStatusException(ErrorStatuses.NOT_IMPLEMENTED);
		}

		@Override
		public CqnValue visitComputeAggregate(AggregateExpression aggregate)
				throws ExpressionVisitException, ODataApplicationException {
			// If a standard method such as sum or average is present, the operand is visited and
			// the aggregator builds the function call. Otherwise the aggregate path is turned into
			// an element ref and handed to customAggregate.
			AggregateExpression.StandardMethod standardMethod = aggregate.getStandardMethod();
			ElementAggregator aggregator = new ElementAggregator(ExpressionParser.this);
			Value<?> func;
			if (standardMethod != null) {
				func = aggregator.toFunctionCall((Value<?>) accept(aggregate.getExpression()), standardMethod);
			} else {
				List<UriResource> uriResourceParts = aggregate.getPath();
				ElementRef<Object> ref = CQL.get(ExpressionParser.this.toSegmentList(uriResourceParts));
				func = aggregator.customAggregate(ref);
			}
			return func;
		}
	}
}
