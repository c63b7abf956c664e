// Stand-in for the service runtime, which cannot be had here: runs select statements on the in-memory tables (source paths, transformations, where, search, group by, order, limit, inline count, columns and expands).
package com.sap.cds.services.impl.persistence;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.transformation.CqnAggregateTransformation;
import com.sap.cds.ql.cqn.transformation.CqnComputeTransformation;
import com.sap.cds.ql.cqn.transformation.CqnFilterTransformation;
import com.sap.cds.ql.cqn.transformation.CqnGroupByTransformation;
import com.sap.cds.ql.cqn.transformation.CqnHierarchySubsetTransformation;
import com.sap.cds.ql.cqn.transformation.CqnOrderByTransformation;
import com.sap.cds.ql.cqn.transformation.CqnSearchTransformation;
import com.sap.cds.ql.cqn.transformation.CqnSkipTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTopLevelsTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTopTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.reflect.impl.CdsEntityImpl;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.ServiceException;

/**
 * Runs selects in memory by filtering, grouping and sorting Java lists of rows, whereas the CAP
 * Java runtime's persistence service translates a select into SQL and has a database execute it.
 */
final class SelectExecutor {

	/** The rows of a select and the number of rows before limit and offset. */
	record Outcome(List<Map<String, Object>> rows, long count) {
	}

	/** The entity a path leads to and the stored rows it selects. */
	record Source(CdsEntity entity, List<Map<String, Object>> rows) {
	}

	private final InMemoryDatabase db;
	private final Evaluator ev;

	SelectExecutor(InMemoryDatabase db, Evaluator ev) {
		this.db = db;
		this.ev = ev;
	}

	/** Follows an entity path (key filters, filters, associations) to the stored rows it selects. */
	Source source(List<? extends Segment> segments, Scope outer, Map<String, Object> params) {
		Segment first = segments.get(0);
		CdsEntity entity = db.model().findEntity(first.id())
				.orElseThrow(() -> new ServiceException(ErrorStatuses.NOT_FOUND, "No entity '{}'", first.id()));
		Scope context = new Scope(entity, Map.of(), outer, params);
		List<Map<String, Object>> rows = ev.filter(db.table(entity), first.filter(), entity, context);
		if (entity instanceof CdsEntityImpl view) {
			rows = ev.filter(rows, view.where(), entity, context); // a view's condition, with the statement's parameters
		}
		List<Evaluator.Step> steps = Evaluator.steps(segments.subList(1, segments.size()));
		for (int i = 0; i < steps.size(); i++) {
			Evaluator.Step step = steps.get(i);
			CdsElement element = entity.findElement(step.id()).orElse(null);
			if (element == null || !element.getType().isAssociation()) {
				throw new ServiceException(ErrorStatuses.BAD_REQUEST, "'{}' is no association of '{}'", step.id(),
						entity.getQualifiedName());
			}
			CdsEntity target = Evaluator.target(element);
			List<Map<String, Object>> next = new ArrayList<>();
			Set<Map<String, Object>> seen = Collections.newSetFromMap(new IdentityHashMap<>());
			for (Map<String, Object> row : rows) {
				for (Map<String, Object> t : ev.navigate(entity, row, element, context)) {
					if (seen.add(t)) {
						next.add(t);
					}
				}
			}
			rows = ev.filter(next, step.filter(), target, context);
			entity = target;
		}
		return new Source(entity, rows);
	}

	Outcome run(CqnSelect select, Scope outer, Map<String, Object> params) {
		List<Scope> scopes = new ArrayList<>();
		if (select.from().isSelect()) {
			for (Map<String, Object> row : run(select.from().asSelect(), outer, params).rows()) {
				scopes.add(new Scope(null, row, outer, params));
			}
		} else {
			Source source = source(select.from().asRef().segments(), outer, params);
			for (Map<String, Object> row : source.rows()) {
				scopes.add(new Scope(source.entity(), row, outer, params));
			}
		}
		for (CqnTransformation t : select.transformations()) {
			scopes = transform(t, scopes, outer, params);
		}
		if (select.where().isPresent()) {
			scopes = filter(scopes, select.where().get());
		}
		if (select.search().isPresent()) {
			scopes = filter(scopes, select.search().get());
		}
		boolean aggregated = select.items().stream()
				.anyMatch(i -> i.isValue() && Evaluator.isAggregate(i.asValue().value()));
		if (!select.groupBy().isEmpty() || select.having().isPresent() || aggregated) {
			scopes = group(scopes, select.groupBy(), outer, params);
			if (select.having().isPresent()) {
				scopes = filter(scopes, select.having().get());
			}
		}
		return rows(scopes, select.items(), select.orderBy(), select.top(), select.skip());
	}

	/** Projects, orders and limits the rows; the count is taken before the limit. */
	private Outcome rows(List<Scope> scopes, List<CqnSelectListItem> items, List<CqnSortSpecification> orderBy,
			long top, long skip) {
		List<Map.Entry<Scope, Map<String, Object>>> entries = new ArrayList<>(scopes.size());
		for (Scope s : scopes) {
			entries.add(Map.entry(s, project(items, s)));
		}
		if (!orderBy.isEmpty()) {
			entries.sort(comparator(orderBy));
		}
		long count = entries.size();
		int from = (int) Math.min(Math.max(skip, 0), entries.size());
		int to = top < 0 ? entries.size() : (int) Math.min(entries.size(), from + top);
		List<Map<String, Object>> rows = new ArrayList<>(to - from);
		for (Map.Entry<Scope, Map<String, Object>> e : entries.subList(from, to)) {
			rows.add(e.getValue());
		}
		return new Outcome(rows, count);
	}

	private List<Scope> filter(List<Scope> scopes, CqnPredicate predicate) {
		List<Scope> result = new ArrayList<>();
		for (Scope s : scopes) {
			if (Boolean.TRUE.equals(ev.test(predicate, s))) {
				result.add(s);
			}
		}
		return result;
	}

	// ---- order

	private Comparator<Map.Entry<Scope, Map<String, Object>>> comparator(List<CqnSortSpecification> orderBy) {
		return (a, b) -> {
			for (CqnSortSpecification spec : orderBy) {
				int c = compare(sortValue(spec.value(), a.getKey(), a.getValue()),
						sortValue(spec.value(), b.getKey(), b.getValue()), spec.order());
				if (c != 0) {
					return c;
				}
			}
			return 0;
		};
	}

	private Object sortValue(CqnValue value, Scope scope, Map<String, Object> projected) {
		if (projected != null && value.isRef() && value.asRef().segments().size() == 1
				&& projected.containsKey(value.asRef().path())) {
			return projected.get(value.asRef().path());
		}
		Object v = ev.eval(value, scope);
		return v instanceof Evaluator.AssocValue || v instanceof Evaluator.SelfValue ? null : v;
	}

	private static int compare(Object a, Object b, CqnSortSpecification.Order order) {
		CqnSortSpecification.Order o = order == null ? CqnSortSpecification.Order.ASC : order;
		boolean desc = o.isDescending();
		boolean nullsFirst = o == CqnSortSpecification.Order.ASC_NULLS_FIRST
				|| o == CqnSortSpecification.Order.DESC_NULLS_FIRST
				|| (o == CqnSortSpecification.Order.ASC);
		if (a == null || b == null) {
			if (a == b) {
				return 0;
			}
			return (a == null) == nullsFirst ? -1 : 1;
		}
		int c = Values.compare(a, b);
		return desc ? -c : c;
	}

	private void sort(List<Scope> scopes, List<CqnSortSpecification> orderBy) {
		List<Map.Entry<Scope, Map<String, Object>>> entries = new ArrayList<>();
		scopes.forEach(s -> entries.add(new AbstractMap.SimpleEntry<>(s, null)));
		entries.sort(comparator(orderBy));
		scopes.clear();
		entries.forEach(e -> scopes.add(e.getKey()));
	}

	// ---- group by

	private List<Scope> group(List<Scope> scopes, List<CqnValue> groupBy, Scope outer, Map<String, Object> params) {
		List<List<Object>> keys = new ArrayList<>();
		List<List<Scope>> groups = new ArrayList<>();
		for (Scope s : scopes) {
			List<Object> key = new ArrayList<>(groupBy.size());
			for (CqnValue v : groupBy) {
				Object value = ev.eval(v, s);
				key.add(value instanceof Evaluator.AssocValue || value instanceof Evaluator.SelfValue ? null : value);
			}
			int index = -1;
			for (int i = 0; i < keys.size() && index < 0; i++) {
				if (sameKey(keys.get(i), key)) {
					index = i;
				}
			}
			if (index < 0) {
				keys.add(key);
				groups.add(new ArrayList<>());
				index = keys.size() - 1;
			}
			groups.get(index).add(s);
		}
		List<Scope> result = new ArrayList<>();
		if (groups.isEmpty() && groupBy.isEmpty()) {
			Scope empty = new Scope(null, Map.of(), outer, params);
			empty.group = List.of();
			result.add(empty);
		}
		for (List<Scope> members : groups) {
			Scope first = members.get(0);
			Scope g = new Scope(first.type, first.row, first.outer, first.params);
			g.group = members;
			result.add(g);
		}
		return result;
	}

	private static boolean sameKey(List<Object> a, List<Object> b) {
		for (int i = 0; i < a.size(); i++) {
			Object x = a.get(i);
			Object y = b.get(i);
			if (x == null || y == null ? x != y : !Values.equal(x, y)) {
				return false;
			}
		}
		return true;
	}

	// ---- transformations left on the statement

	private List<Scope> transform(CqnTransformation t, List<Scope> scopes, Scope outer, Map<String, Object> params) {
		if (t instanceof CqnFilterTransformation f) {
			return filter(scopes, f.filter());
		} else if (t instanceof CqnSearchTransformation s) {
			return filter(scopes, s.search());
		} else if (t instanceof CqnOrderByTransformation o) {
			List<Scope> sorted = new ArrayList<>(scopes);
			sort(sorted, o.orderBy());
			return sorted;
		} else if (t instanceof CqnTopTransformation top) {
			return new ArrayList<>(scopes.subList(0, (int) Math.min(scopes.size(), Math.max(0, top.top()))));
		} else if (t instanceof CqnSkipTransformation skip) {
			return new ArrayList<>(scopes.subList((int) Math.min(scopes.size(), Math.max(0, skip.skip())), scopes.size()));
		} else if (t instanceof CqnComputeTransformation c) {
			List<Scope> result = new ArrayList<>();
			for (Scope s : scopes) {
				Map<String, Object> row = new LinkedHashMap<>(s.row);
				for (CqnSelectListValue v : c.computations()) {
					row.put(v.displayName(), plain(ev.eval(v.value(), s)));
				}
				result.add(s.withRow(s.type, row));
			}
			return result;
		} else if (t instanceof CqnAggregateTransformation a) {
			return aggregate(group(scopes, List.of(), outer, params), List.of(), List.of(a), outer, params);
		} else if (t instanceof CqnGroupByTransformation g) {
			return aggregate(group(scopes, g.dimensions(), outer, params), g.dimensions(), g.transformations(), outer,
					params);
		} else if (t instanceof CqnTopLevelsTransformation topLevels) {
			return new Hierarchy(scopes, topLevels.nodeProperty()).topLevels(topLevels.levels(),
					topLevels.expandLevels());
		} else if (t instanceof CqnHierarchySubsetTransformation subset) {
			List<Scope> start = scopes;
			for (CqnTransformation nested : subset.transformations()) {
				start = transform(nested, start, outer, params);
			}
			boolean ancestors = subset.kind() == CqnTransformation.Kind.ANCESTORS;
			return new Hierarchy(scopes, subset.nodeProperty()).subset(start, ancestors, subset.distanceFromStart(),
					subset.keepStart());
		}
		return scopes;
	}

	/** One row per group: its dimensions and the values of the aggregations. */
	private List<Scope> aggregate(List<Scope> groups, List<CqnValue> dimensions, List<CqnTransformation> nested,
			Scope outer, Map<String, Object> params) {
		List<Scope> result = new ArrayList<>();
		for (Scope g : groups) {
			Map<String, Object> row = new LinkedHashMap<>();
			for (CqnValue d : dimensions) {
				Object v = plain(ev.eval(d, g));
				if (d.isRef()) {
					putPath(row, d.asRef(), v);
				} else {
					row.put(d.toJson(), v);
				}
			}
			for (CqnTransformation t : nested) {
				List<CqnSelectListValue> values = t instanceof CqnAggregateTransformation a ? a.aggregations()
						: t instanceof CqnComputeTransformation c ? c.computations() : List.of();
				for (CqnSelectListValue v : values) {
					row.put(v.displayName(), plain(ev.eval(v.value(), g)));
				}
			}
			Scope s = new Scope(null, row, outer, params);
			s.group = g.group;
			result.add(s);
		}
		return result;
	}

	/** A value as it is put into a row the query makes (associations as their foreign keys). */
	private Object plain(Object value) {
		if (value instanceof Evaluator.AssocValue assoc) {
			Map<String, String> fks = Evaluator.foreignKeys(assoc.element());
			if (fks.isEmpty()) {
				return null;
			}
			Map<String, Object> keys = new LinkedHashMap<>();
			boolean any = false;
			for (Map.Entry<String, String> fk : fks.entrySet()) {
				Object v = Evaluator.value(assoc.owner().type, assoc.owner().row, fk.getValue());
				any |= v != null;
				putPath(keys, fk.getKey(), v);
			}
			return any ? keys : null;
		} else if (value instanceof Evaluator.SelfValue) {
			return null;
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private static void putPath(Map<String, Object> row, String dottedPath, Object value) {
		String[] ids = dottedPath.split("\\.");
		Map<String, Object> m = row;
		for (int i = 0; i < ids.length - 1; i++) {
			Object inner = m.get(ids[i]);
			if (!(inner instanceof Map)) {
				inner = new LinkedHashMap<String, Object>();
				m.put(ids[i], inner);
			}
			m = (Map<String, Object>) inner;
		}
		m.put(ids[ids.length - 1], value);
	}

	private static void putPath(Map<String, Object> row, CqnElementRef ref, Object value) {
		List<Evaluator.Step> steps = Evaluator.steps(ref.segments());
		StringBuilder path = new StringBuilder();
		for (Evaluator.Step step : steps) {
			if (!step.id().startsWith("$")) {
				path.append(path.length() > 0 ? "." : "").append(step.id());
			}
		}
		putPath(row, path.toString(), value);
	}

	// ---- projection

	Map<String, Object> project(List<CqnSelectListItem> items, Scope scope) {
		Map<String, Object> out = new LinkedHashMap<>();
		if (items.isEmpty()) {
			star(scope, out);
		}
		for (CqnSelectListItem item : items) {
			if (item.isStar()) {
				star(scope, out);
			} else if (item.isExpand()) {
				expand(item.asExpand(), scope, out);
			} else if (item.isValue()) {
				CqnSelectListValue slv = item.asValue();
				CqnValue value = slv.value();
				Object v = ev.eval(value, scope);
				if (v instanceof Evaluator.AssocValue assoc && Evaluator.foreignKeys(assoc.element()).isEmpty()
						|| v instanceof Evaluator.SelfValue) {
					continue; // unmanaged associations have no value of their own
				}
				v = plain(v);
				if (value.isRef()) {
					v = Values.output(v, elementType(scope, value.asRef()));
					if (slv.alias().isEmpty() && value.asRef().segments().size() > 1) {
						putPath(out, value.asRef(), v);
						continue;
					}
				} else {
					v = Values.copy(v);
				}
				out.put(slv.displayName(), v);
			}
		}
		return out;
	}

	private static CdsType elementType(Scope scope, CqnElementRef ref) {
		if (scope.type == null) {
			return null;
		}
		return scope.type.findElement(ref.path()).map(CdsElement::getType).orElse(null);
	}

	private void star(Scope scope, Map<String, Object> out) {
		if (scope.type == null) {
			scope.row.forEach((k, v) -> out.put(k, Values.copy(v)));
			return;
		}
		scope.type.elements().filter(e -> !e.getType().isAssociation())
				.forEach(e -> out.put(e.getName(), Values.output(Evaluator.value(e, scope.row), e.getType())));
		// values the query added to the row (e.g. hierarchy information)
		scope.row.forEach((k, v) -> {
			if (!out.containsKey(k) && scope.type.findElement(k).isEmpty()) {
				out.put(k, Values.copy(v));
			}
		});
	}

	private void expand(CqnExpand expand, Scope scope, Map<String, Object> out) {
		List<? extends Segment> segments = expand.ref().segments();
		List<Scope> targets = ev.navigatePath(scope, segments);
		boolean toMany = false;
		CdsStructuredType type = scope.type;
		for (Evaluator.Step step : Evaluator.steps(segments)) {
			CdsElement element = type == null ? null : type.findElement(step.id()).orElse(null);
			if (element == null || !element.getType().isAssociation()) {
				break;
			}
			toMany |= Evaluator.isToMany(element);
			type = Evaluator.target(element);
		}
		List<Scope> nested = new ArrayList<>(targets.size());
		for (Scope t : targets) {
			nested.add(new Scope(t.type, t.row, scope.outer, scope.params));
		}
		Outcome outcome = rows(nested, expand.items(), expand.orderBy(), expand.top(), expand.skip());
		String name = expand.displayName();
		if (toMany) {
			out.put(name, outcome.rows());
			if (expand.hasInlineCount()) {
				out.put(name + "@count", outcome.count());
			}
		} else {
			out.put(name, outcome.rows().isEmpty() ? null : outcome.rows().get(0));
		}
	}

	// ---- hierarchies (parent/child through a self association)

	private final class Hierarchy {

		private final List<Scope> scopes;
		private final List<Evaluator.Step> node;
		private final String parentKey;
		private final String parentFk;
		private final Map<Scope, Object> ids = new IdentityHashMap<>();
		private final Map<Scope, Scope> parents = new IdentityHashMap<>();
		private final Map<Scope, List<Scope>> children = new IdentityHashMap<>();
		private final List<Scope> roots = new ArrayList<>();

		Hierarchy(List<Scope> scopes, CqnElementRef nodeProperty) {
			this.scopes = scopes;
			this.node = nodeProperty == null ? null : Evaluator.steps(nodeProperty.segments());
			CdsStructuredType type = scopes.isEmpty() ? null : scopes.get(0).type;
			CdsElement parent = type == null ? null : parentAssociation(type);
			if (parent == null) {
				throw new ServiceException(ErrorStatuses.BAD_REQUEST, "'{}' has no parent association for a hierarchy",
						type == null ? "The source" : type.getQualifiedName());
			}
			Map.Entry<String, String> fk = Evaluator.foreignKeys(parent).entrySet().iterator().next();
			this.parentKey = fk.getKey();
			this.parentFk = fk.getValue();
			for (Scope s : scopes) {
				ids.put(s, Evaluator.value(s.type, s.row, parentKey));
				children.put(s, new ArrayList<>());
			}
			for (Scope s : scopes) {
				Object parentId = Evaluator.value(s.type, s.row, parentFk);
				Scope p = parentId == null ? null : find(parentId);
				if (p == null) {
					roots.add(s);
				} else {
					parents.put(s, p);
					children.get(p).add(s);
				}
			}
		}

		private CdsElement parentAssociation(CdsStructuredType type) {
			String base = type instanceof CdsEntity e ? db.tableName(e) : type.getQualifiedName();
			return type.associations().filter(a -> !Evaluator.isToMany(a) && Evaluator.foreignKeys(a).size() == 1)
					.filter(a -> db.tableName(Evaluator.target(a)).equals(base)).findFirst().orElse(null);
		}

		private Scope find(Object id) {
			for (Scope s : scopes) {
				if (Values.equal(ids.get(s), id)) {
					return s;
				}
			}
			return null;
		}

		private Object nodeId(Scope s) {
			if (node == null || node.isEmpty() || node.size() == 1 && s.type != null
					&& s.type.findElement(node.get(0).id()).isEmpty()) {
				return ids.get(s);
			}
			return Evaluator.value(s.type, s.row, node.get(0).id());
		}

		private int depth(Scope s) {
			int depth = 0;
			for (Scope p = parents.get(s); p != null; p = parents.get(p)) {
				depth++;
			}
			return depth;
		}

		private Scope annotated(Scope s, String drillState, int limitedDescendants) {
			Map<String, Object> row = new LinkedHashMap<>(s.row);
			row.put("DistanceFromRoot", depth(s));
			row.put("DrillState", drillState);
			row.put("LimitedDescendantCount", limitedDescendants);
			return s.withRow(s.type, row);
		}

		List<Scope> topLevels(long levels, Map<Object, Long> expandLevels) {
			List<Scope> result = new ArrayList<>();
			for (Scope root : roots) {
				visit(root, levels < 0 ? -1 : levels - 1, expandLevels == null ? Map.of() : expandLevels, result);
			}
			return result;
		}

		private void visit(Scope s, long below, Map<Object, Long> expandLevels, List<Scope> result) {
			Object id = nodeId(s);
			for (Map.Entry<Object, Long> e : expandLevels.entrySet()) {
				if (id != null && e.getKey() != null && Values.equal(id, e.getKey())) {
					below = e.getValue() == null ? -1 : e.getValue();
				}
			}
			List<Scope> kids = children.get(s);
			boolean shown = below != 0 && !kids.isEmpty();
			int index = result.size();
			result.add(null);
			for (Scope kid : shown ? kids : List.<Scope>of()) {
				visit(kid, below < 0 ? -1 : below - 1, expandLevels, result);
			}
			result.set(index, annotated(s, kids.isEmpty() ? "leaf" : shown ? "expanded" : "collapsed",
					result.size() - index - 1));
		}

		List<Scope> subset(List<Scope> start, boolean ancestors, int distance, boolean keepStart) {
			Set<Map<String, Object>> startRows = Collections.newSetFromMap(new IdentityHashMap<>());
			start.forEach(s -> startRows.add(s.row));
			Set<Scope> keep = Collections.newSetFromMap(new IdentityHashMap<>());
			for (Scope s : scopes) {
				if (!startRows.contains(s.row)) {
					continue;
				}
				if (keepStart) {
					keep.add(s);
				}
				if (ancestors) {
					int d = 0;
					for (Scope p = parents.get(s); p != null && (distance < 0 || ++d <= distance); p = parents.get(p)) {
						keep.add(p);
					}
				} else {
					addDescendants(s, distance, 1, keep);
				}
			}
			List<Scope> result = new ArrayList<>();
			Map<Scope, Boolean> done = new HashMap<>();
			for (Scope root : roots) {
				preorder(root, keep, result, done);
			}
			return result;
		}

		private void addDescendants(Scope s, int distance, int level, Set<Scope> keep) {
			if (distance >= 0 && level > distance) {
				return;
			}
			for (Scope kid : children.get(s)) {
				keep.add(kid);
				addDescendants(kid, distance, level + 1, keep);
			}
		}

		private void preorder(Scope s, Set<Scope> keep, List<Scope> result, Map<Scope, Boolean> done) {
			if (done.put(s, Boolean.TRUE) != null) {
				return;
			}
			if (keep.contains(s)) {
				List<Scope> kids = children.get(s);
				boolean expanded = kids.stream().anyMatch(keep::contains);
				result.add(annotated(s, kids.isEmpty() ? "leaf" : expanded ? "expanded" : "collapsed",
						(int) countKept(s, keep)));
			}
			for (Scope kid : children.get(s)) {
				preorder(kid, keep, result, done);
			}
		}

		private long countKept(Scope s, Set<Scope> keep) {
			long n = 0;
			for (Scope kid : children.get(s)) {
				n += (keep.contains(kid) ? 1 : 0) + countKept(kid, keep);
			}
			return n;
		}
	}

}
