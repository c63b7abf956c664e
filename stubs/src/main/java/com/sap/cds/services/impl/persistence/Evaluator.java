// Stand-in for the service runtime, which cannot be had here: evaluates values and predicates of statements on in-memory rows (refs and association navigation, functions, null semantics, exists / any / all, search).
package com.sap.cds.services.impl.persistence;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExistsSubquery;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnInPredicate;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnNullValue;
import com.sap.cds.ql.cqn.CqnParameter;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnSearchPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.reflect.impl.CdsAssociationTypeImpl;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.ServiceException;

final class Evaluator {

	static final Set<String> AGGREGATES = Set.of("count", "sum", "min", "max", "avg", "average", "countdistinct",
			"count_distinct");

	/** An association reached as the last segment of a ref (compared to $self, or shown as its foreign keys). */
	record AssocValue(Scope owner, CdsElement element) {
	}

	/** The row itself ($self, or an alias bound to a row). */
	record SelfValue(Scope scope) {
	}

	/** A segment id of a ref, split at dots, with the filter of its segment. */
	record Step(String id, Optional<CqnPredicate> filter) {
	}

	private final InMemoryDatabase db;

	Evaluator(InMemoryDatabase db) {
		this.db = db;
	}

	// ---- values

	Object eval(CqnToken token, Scope scope) {
		if (token == null || token instanceof CqnNullValue) {
			return null;
		} else if (token instanceof CqnLiteral<?> literal) {
			return literal.value();
		} else if (token instanceof CqnParameter parameter) {
			return scope.param(parameter.name());
		} else if (token instanceof CqnElementRef ref) {
			return ref(ref, scope);
		} else if (token instanceof CqnArithmeticExpression expression) {
			return arithmetic(expression, scope);
		} else if (token instanceof CqnFunc func && !(token instanceof CqnPredicate)) {
			return func(func, scope);
		} else if (token instanceof CqnPredicate predicate) {
			return test(predicate, scope);
		} else if (token instanceof CqnPlain plain) {
			return plain.plain();
		} else if (token instanceof CqnSelect select) {
			List<Map<String, Object>> rows = db.selects.run(select, scope, scope.params).rows();
			// A sub-select used as a value gives the first column of its first row here, and null
			// when it returns no rows or no columns. This differs from SQL, on which the runtime's
			// own persistence runs statements: there, a scalar sub-select that returns more than
			// one row fails instead of yielding its first row.
			return rows.isEmpty() || rows.get(0).isEmpty() ? null : rows.get(0).values().iterator().next();
		}
		throw unsupported("value " + token.toJson());
	}

	static ServiceException unsupported(String what) {
		return new ServiceException(ErrorStatuses.NOT_IMPLEMENTED, "The in-memory persistence does not support " + what);
	}

	/** The value a ref points at; an association at the end gives an AssocValue, $self a SelfValue. */
	Object ref(CqnElementRef ref, Scope scope) {
		List<Step> steps = steps(ref.segments());
		String first = steps.get(0).id();
		Scope s = scope;
		int from = 0;
		if (CqnExistsSubquery.OUTER.equals(first)) {
			s = scope.outer;
			from = 1;
			if (s == null) {
				throw new ServiceException(ErrorStatuses.BAD_REQUEST, "$outer used outside of a sub-select");
			}
		} else if (scope.aliases.containsKey(first)) {
			s = scope.aliases.get(first);
			from = 1;
		} else if ("$self".equals(first)) {
			from = 1;
		}
		if (from == steps.size()) {
			return new SelfValue(s);
		}
		return path(s, steps, from);
	}

	static List<Step> steps(List<? extends Segment> segments) {
		List<Step> steps = new ArrayList<>(segments.size());
		for (Segment segment : segments) {
			String id = segment.id();
			if (id.length() > 1 && id.startsWith("'") && id.endsWith("'")) {
				id = id.substring(1, id.length() - 1);
			}
			String[] parts = id.startsWith("$") ? new String[] { id } : id.split("\\.");
			for (int i = 0; i < parts.length; i++) {
				steps.add(new Step(parts[i], i == parts.length - 1 ? segment.filter() : Optional.empty()));
			}
		}
		return steps;
	}

	@SuppressWarnings("unchecked")
	private Object path(Scope scope, List<Step> steps, int from) {
		CdsStructuredType type = scope.type;
		Object current = scope.row;
		for (int i = from; i < steps.size(); i++) {
			if (!(current instanceof Map)) {
				return null;
			}
			Map<String, Object> row = (Map<String, Object>) current;
			Step step = steps.get(i);
			boolean last = i == steps.size() - 1;
			CdsElement element = type == null ? null : type.findElement(step.id()).orElse(null);
			if (element == null) {
				// a computed, aggregated or aliased value of a row the query made
				current = row.get(step.id());
				type = null;
				continue;
			}
			CdsType elementType = element.getType();
			if (elementType.isAssociation()) {
				if (last) {
					return new AssocValue(scope.withRow(type, row), element);
				}
				// the foreign key of a managed association is read without following it
				Map<String, String> fks = foreignKeys(element);
				if (i + 2 == steps.size() && step.filter().isEmpty() && fks.containsKey(steps.get(i + 1).id())) {
					return value(type, row, fks.get(steps.get(i + 1).id()));
				}
				List<Map<String, Object>> targets = filter(navigate(type, row, element, scope), step.filter(),
						target(element), scope);
				// a path ending in $count, e.g. books.$count, is the number of rows it reaches
				if (i + 2 == steps.size() && "$count".equals(steps.get(i + 1).id())) {
					return (long) targets.size();
				}
				if (targets.isEmpty()) {
					return null;
				}
				current = targets.get(0);
				type = target(element);
			} else if (elementType.isStructured()) {
				current = row.get(step.id());
				type = elementType.as(CdsStructuredType.class);
			} else {
				Object v = value(element, row);
				if (last) {
					return v;
				}
				current = v;
				type = null;
			}
		}
		return current;
	}

	/** The value of an element of a stored row; a missing value is the element's default. */
	static Object value(CdsElement element, Map<String, Object> row) {
		if (row.containsKey(element.getName())) {
			return row.get(element.getName());
		}
		Optional<Object> defaultValue = element.defaultValue();
		return defaultValue.isPresent() ? Values.coerce(defaultValue.get(), element.getType()) : null;
	}

	/** The value of a (dotted) element path of a stored row, without following associations. */
	@SuppressWarnings("unchecked")
	static Object value(CdsStructuredType type, Map<String, Object> row, String path) {
		int dot = path.indexOf('.');
		if (dot < 0) {
			CdsElement element = type == null ? null : type.findElement(path).orElse(null);
			return element == null ? row.get(path) : value(element, row);
		}
		Object inner = row.get(path.substring(0, dot));
		if (!(inner instanceof Map)) {
			return null;
		}
		CdsElement element = type == null ? null : type.findElement(path.substring(0, dot)).orElse(null);
		CdsStructuredType innerType = element != null && element.getType().isStructured()
				? element.getType().as(CdsStructuredType.class)
				: null;
		return value(innerType, (Map<String, Object>) inner, path.substring(dot + 1));
	}

	static CdsEntity target(CdsElement association) {
		return association.getType().as(CdsAssociationType.class).getTarget();
	}

	static Map<String, String> foreignKeys(CdsElement association) {
		CdsAssociationType type = association.getType().as(CdsAssociationType.class);
		return type instanceof CdsAssociationTypeImpl impl ? impl.foreignKeys() : Map.of();
	}

	static boolean isToMany(CdsElement association) {
		return association.getType().as(CdsAssociationType.class).isToMany();
	}

	// ---- association navigation

	/** The target rows an association of a row leads to. */
	List<Map<String, Object>> navigate(CdsStructuredType type, Map<String, Object> row, CdsElement association,
			Scope context) {
		CdsAssociationType assoc = association.getType().as(CdsAssociationType.class);
		CdsEntity target = assoc.getTarget();
		Map<String, String> fks = foreignKeys(association);
		List<Map<String, Object>> result = new ArrayList<>();
		if (!fks.isEmpty()) {
			List<Object> values = new ArrayList<>();
			for (String fk : fks.values()) {
				Object v = value(type, row, fk);
				if (v == null) {
					return result;
				}
				values.add(v);
			}
			List<String> targetKeys = new ArrayList<>(fks.keySet());
			for (Map<String, Object> t : db.table(target)) {
				boolean match = true;
				for (int i = 0; i < targetKeys.size() && match; i++) {
					match = Values.equal(value(target, t, targetKeys.get(i)), values.get(i));
				}
				if (match) {
					result.add(t);
				}
			}
			return result;
		}
		Optional<CqnPredicate> on = assoc.onCondition();
		if (on.isPresent()) {
			Scope source = new Scope(type, row, context == null ? null : context.outer,
					context == null ? Map.of() : context.params);
			for (Map<String, Object> t : db.table(target)) {
				Scope targetScope = source.withRow(target, t);
				Scope scope = source.withRow(type, row);
				scope.aliases = Map.of(association.getName(), targetScope, "$self", source);
				if (Boolean.TRUE.equals(test(on.get(), scope))) {
					result.add(t);
				}
			}
		}
		return result;
	}

	/** The rows of the target of an association path, relative to a row. */
	List<Scope> navigatePath(Scope scope, List<? extends Segment> segments) {
		List<Scope> current = List.of(scope);
		for (Step step : steps(segments)) {
			List<Scope> next = new ArrayList<>();
			Set<Map<String, Object>> seen = Collections.newSetFromMap(new IdentityHashMap<>());
			for (Scope s : current) {
				CdsElement element = s.type == null ? null : s.type.findElement(step.id()).orElse(null);
				if (element == null) {
					throw new ServiceException(ErrorStatuses.BAD_REQUEST, "No association '{}'", step.id());
				}
				if (element.getType().isAssociation()) {
					CdsEntity target = target(element);
					for (Map<String, Object> t : filter(navigate(s.type, s.row, element, s), step.filter(), target, s)) {
						if (seen.add(t)) {
							next.add(s.withRow(target, t));
						}
					}
				} else if (element.getType().isStructured() && s.row.get(step.id()) instanceof Map<?, ?> m) {
					@SuppressWarnings("unchecked")
					Map<String, Object> inner = (Map<String, Object>) m;
					next.add(s.withRow(element.getType().as(CdsStructuredType.class), inner));
				}
			}
			current = next;
		}
		return current;
	}

	List<Map<String, Object>> filter(List<Map<String, Object>> rows, Optional<CqnPredicate> filter,
			CdsStructuredType type, Scope context) {
		if (filter.isEmpty()) {
			return rows;
		}
		List<Map<String, Object>> result = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			Scope s = new Scope(type, row, context == null ? null : context.outer,
					context == null ? Map.of() : context.params);
			if (Boolean.TRUE.equals(test(filter.get(), s))) {
				result.add(row);
			}
		}
		return result;
	}

	// ---- predicates (three-valued: null is unknown)

	Boolean test(CqnPredicate predicate, Scope scope) {
		if (predicate instanceof CqnConnectivePredicate connective) {
			boolean and = connective.operator() == CqnConnectivePredicate.Operator.AND;
			Boolean result = and;
			for (CqnPredicate p : connective.predicates()) {
				Boolean r = test(p, scope);
				if (r == null) {
					result = null;
				} else if (r != and) {
					return r;
				}
			}
			return result;
		} else if (predicate instanceof CqnNegation negation) {
			Boolean r = test(negation.predicate(), scope);
			return r == null ? null : !r;
		} else if (predicate instanceof CqnComparisonPredicate comparison) {
			return compare(comparison, scope);
		} else if (predicate instanceof CqnInPredicate in) {
			Object value = eval(in.value(), scope);
			if (value == null) {
				return null;
			}
			for (CqnValue v : in.values()) {
				Object candidate = eval(v, scope);
				if (candidate instanceof Collection<?> list) {
					for (Object c : list) {
						if (Values.equal(value, c)) {
							return true;
						}
					}
				} else if (candidate != null && Values.equal(value, candidate)) {
					return true;
				}
			}
			// A null entry in the list is skipped, so a value that matches no entry gives false
			// here. In SQL, `x IN (1, NULL)` with x = 2 gives unknown instead. Under a NOT, that
			// unknown keeps the row out, while this stub's false becomes true and lets the row in.
			return false;
		} else if (predicate instanceof CqnExistsSubquery exists) {
			return !db.selects.run(exists.subquery(), scope, scope.params).rows().isEmpty();
		} else if (predicate instanceof CqnMatchPredicate match) {
			List<Scope> targets = navigatePath(scope, match.ref().segments());
			if (match.predicate().isEmpty()) {
				return !targets.isEmpty();
			}
			boolean any = match.quantifier() == CqnMatchPredicate.Quantifier.ANY;
			for (Scope t : targets) {
				boolean r = Boolean.TRUE.equals(test(match.predicate().get(), t));
				if (any && r) {
					return true;
				} else if (!any && !r) {
					return false;
				}
			}
			return !any;
		} else if (predicate instanceof CqnSearchPredicate search) {
			return search(search, scope);
		} else if (predicate instanceof CqnFunc func) {
			return toBoolean(func(func, scope));
		}
		throw unsupported("predicate " + predicate.toJson());
	}

	private static Boolean toBoolean(Object value) {
		if (value == null || value instanceof Boolean) {
			return (Boolean) value;
		}
		return Boolean.valueOf(value.toString());
	}

	private Boolean compare(CqnComparisonPredicate comparison, Scope scope) {
		Object left = eval(comparison.left(), scope);
		Object right = eval(comparison.right(), scope);
		CqnComparisonPredicate.Operator op = comparison.operator();
		if (left instanceof AssocValue || right instanceof AssocValue || left instanceof SelfValue
				|| right instanceof SelfValue) {
			boolean eq = sameTarget(left, right);
			return op == CqnComparisonPredicate.Operator.NE || op == CqnComparisonPredicate.Operator.IS_NOT ? !eq : eq;
		}
		if (left instanceof Boolean && right instanceof String || left instanceof String && right instanceof Boolean) {
			left = left.toString();
			right = right.toString();
		}
		switch (op) {
		case IS:
			return left == null || right == null ? left == right : Values.equal(left, right);
		case IS_NOT:
			return left == null || right == null ? left != right : !Values.equal(left, right);
		default:
			break;
		}
		if (left == null || right == null) {
			return null;
		}
		switch (op) {
		case EQ:
			return Values.equal(left, right);
		case NE:
			return !Values.equal(left, right);
		case GT:
			return Values.compare(left, right) > 0;
		case GE:
			return Values.compare(left, right) >= 0;
		case LT:
			return Values.compare(left, right) < 0;
		case LE:
			return Values.compare(left, right) <= 0;
		default:
			throw unsupported("operator " + op);
		}
	}

	/** An association compared with a row: its foreign keys equal the row's keys. */
	private boolean sameTarget(Object left, Object right) {
		if (left instanceof SelfValue && right instanceof AssocValue) {
			return sameTarget(right, left);
		}
		if (left instanceof AssocValue assoc && right instanceof SelfValue self) {
			Map<String, String> fks = foreignKeys(assoc.element());
			if (fks.isEmpty()) {
				return false;
			}
			for (Map.Entry<String, String> fk : fks.entrySet()) {
				Object v = value(assoc.owner().type, assoc.owner().row, fk.getValue());
				if (v == null || !Values.equal(v, value(self.scope().type, self.scope().row, fk.getKey()))) {
					return false;
				}
			}
			return true;
		}
		if (left instanceof SelfValue a && right instanceof SelfValue b) {
			return a.scope().row == b.scope().row;
		}
		return false;
	}

	// ---- search

	private boolean search(CqnSearchPredicate search, Scope scope) {
		String term = search.searchTerm() == null ? "" : search.searchTerm().trim();
		if (term.length() > 1 && term.startsWith("\"") && term.endsWith("\"")) {
			term = term.substring(1, term.length() - 1);
		}
		String needle = term.toLowerCase();
		if (scope.type == null) {
			return scope.row.values().stream()
					.anyMatch(v -> v instanceof String s && s.toLowerCase().contains(needle));
		}
		return scope.type.elements().anyMatch(e -> isSearchable(e) && value(e, scope.row) instanceof String s
				&& s.toLowerCase().contains(needle));
	}

	private static boolean isSearchable(CdsElement element) {
		CdsType type = element.getType();
		if (!type.isSimple()) {
			return false;
		}
		CdsBaseType base = ((CdsSimpleType) type).getType();
		return base == CdsBaseType.STRING || base == CdsBaseType.LARGE_STRING;
	}

	// ---- arithmetic and functions

	private Object arithmetic(CqnArithmeticExpression expression, Scope scope) {
		Object l = eval(expression.left(), scope);
		Object r = eval(expression.right(), scope);
		if (l == null || r == null) {
			return null;
		}
		BigDecimal a = Values.toDecimal(l);
		BigDecimal b = Values.toDecimal(r);
		switch (expression.operator()) {
		case ADD:
			return a.add(b);
		case SUB:
			return a.subtract(b);
		case MUL:
			return a.multiply(b);
		case DIV:
			if (b.signum() == 0) {
				throw new ServiceException(ErrorStatuses.BAD_REQUEST, "Division by zero");
			}
			return a.divide(b, MathContext.DECIMAL64);
		default:
			throw unsupported("operator " + expression.operator());
		}
	}

	static boolean isAggregate(CqnToken token) {
		if (token instanceof CqnFunc func) {
			return AGGREGATES.contains(func.func()) || func.args().stream().anyMatch(Evaluator::isAggregate);
		} else if (token instanceof CqnArithmeticExpression a) {
			return isAggregate(a.left()) || isAggregate(a.right());
		}
		return false;
	}

	private Object func(CqnFunc func, Scope scope) {
		String name = func.func().toLowerCase();
		if (AGGREGATES.contains(name)) {
			return aggregate(name, func.args(), scope);
		}
		List<Object> args = new ArrayList<>(func.args().size());
		for (CqnValue arg : func.args()) {
			args.add(eval(arg, scope));
		}
		if (name.equals("concat")) {
			StringBuilder sb = new StringBuilder();
			for (Object a : args) {
				if (a == null) {
					return null;
				}
				sb.append(a);
			}
			return sb.toString();
		}
		if (name.equals("now") || name.equals("current_timestamp")) {
			return Instant.now();
		}
		if (args.isEmpty() || args.get(0) == null || args.size() > 1 && args.get(1) == null
				&& !name.equals("matchespattern")) {
			return null;
		}
		Object a0 = args.get(0);
		switch (name) {
		case "contains":
			return a0.toString().contains(args.get(1).toString());
		case "startswith":
			return a0.toString().startsWith(args.get(1).toString());
		case "endswith":
			return a0.toString().endsWith(args.get(1).toString());
		case "matchespattern":
			return matches(a0.toString(), args.get(1), args.size() > 2 ? args.get(2) : null);
		case "tolower":
		case "lower":
			return a0.toString().toLowerCase();
		case "toupper":
		case "upper":
			return a0.toString().toUpperCase();
		case "length":
			return a0.toString().length();
		case "indexof":
			return a0.toString().indexOf(args.get(1).toString());
		case "trim":
			return a0.toString().trim();
		case "substring":
			return substring(a0.toString(), args);
		case "round":
			return Values.toDecimal(a0).setScale(0, RoundingMode.HALF_UP);
		case "floor":
			return Values.toDecimal(a0).setScale(0, RoundingMode.FLOOR);
		case "ceiling":
			return Values.toDecimal(a0).setScale(0, RoundingMode.CEILING);
		case "year":
			return date(a0).getYear();
		case "month":
			return date(a0).getMonthValue();
		case "day":
			return date(a0).getDayOfMonth();
		case "hour":
			return time(a0).getHour();
		case "minute":
			return time(a0).getMinute();
		case "second":
			return time(a0).getSecond();
		case "date":
			return date(a0);
		case "time":
			return time(a0);
		default:
			throw unsupported("function " + name);
		}
	}

	private static LocalDate date(Object value) {
		return Values.toDate(value);
	}

	private static LocalTime time(Object value) {
		if (value instanceof LocalDate) {
			return LocalTime.MIDNIGHT;
		}
		if (value instanceof Instant i) {
			return LocalDateTime.ofInstant(i, ZoneOffset.UTC).toLocalTime();
		}
		return Values.toTime(value);
	}

	private static String substring(String s, List<Object> args) {
		int start = Math.max(0, Math.min(s.length(), ((Number) Values.toDecimal(args.get(1))).intValue()));
		if (args.size() > 2 && args.get(2) != null) {
			int length = Math.max(0, Values.toDecimal(args.get(2)).intValue());
			return s.substring(start, Math.min(s.length(), start + length));
		}
		return s.substring(start);
	}

	private static boolean matches(String value, Object pattern, Object options) {
		if (pattern == null) {
			return false;
		}
		int flags = 0;
		String o = options == null ? "" : options.toString();
		if (o.contains("i")) {
			flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		}
		if (o.contains("m")) {
			flags |= Pattern.MULTILINE;
		}
		if (o.contains("s")) {
			flags |= Pattern.DOTALL;
		}
		if (o.contains("x")) {
			flags |= Pattern.COMMENTS;
		}
		return Pattern.compile(pattern.toString(), flags).matcher(value).find();
	}

	private Object aggregate(String name, List<CqnValue> args, Scope scope) {
		List<Scope> group = scope.group != null ? scope.group : List.of(scope);
		if (name.equals("count") && (args.isEmpty() || args.get(0) instanceof CqnPlain p && "*".equals(p.plain()))) {
			return (long) group.size();
		}
		List<Object> values = new ArrayList<>();
		for (Scope s : group) {
			Object v = eval(args.get(0), s);
			if (v != null) {
				values.add(v);
			}
		}
		switch (name) {
		case "count":
			return (long) values.size();
		case "countdistinct":
		case "count_distinct":
			List<Object> distinct = new ArrayList<>();
			for (Object v : values) {
				if (distinct.stream().noneMatch(d -> Values.equal(d, v))) {
					distinct.add(v);
				}
			}
			return (long) distinct.size();
		case "sum":
			return values.isEmpty() ? null : values.stream().map(Values::toDecimal).reduce(BigDecimal.ZERO, BigDecimal::add);
		case "avg":
		case "average":
			return values.isEmpty() ? null
					: values.stream().map(Values::toDecimal).reduce(BigDecimal.ZERO, BigDecimal::add)
							.divide(BigDecimal.valueOf(values.size()), MathContext.DECIMAL64);
		case "min":
			return values.stream().reduce((a, b) -> Values.compare(a, b) <= 0 ? a : b).orElse(null);
		case "max":
			return values.stream().reduce((a, b) -> Values.compare(a, b) >= 0 ? a : b).orElse(null);
		default:
			throw unsupported("aggregate " + name);
		}
	}

}
