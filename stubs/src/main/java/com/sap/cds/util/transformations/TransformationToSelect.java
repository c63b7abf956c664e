// Stand-in for the service runtime, which cannot be had here: folds the $apply transformations of a select into plain select clauses.
package com.sap.cds.util.transformations;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnStar;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.transformation.CqnAggregateTransformation;
import com.sap.cds.ql.cqn.transformation.CqnComputeTransformation;
import com.sap.cds.ql.cqn.transformation.CqnFilterTransformation;
import com.sap.cds.ql.cqn.transformation.CqnGroupByTransformation;
import com.sap.cds.ql.cqn.transformation.CqnOrderByTransformation;
import com.sap.cds.ql.cqn.transformation.CqnSearchTransformation;
import com.sap.cds.ql.cqn.transformation.CqnSkipTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTopTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.ql.impl.SelectListValue;

/**
 * The transformations run first, in their order; the select's own clauses (columns, where,
 * search, order, limit, count: the system query options) then apply on their result. Where a
 * transformation must see the result of an earlier one that one select cannot express (e.g. a
 * filter after a groupby or a top), the earlier part becomes a sub-select (from = a select).
 * Transformations that cannot be folded (hierarchies) stay on the statement, with all after them.
 */
public class TransformationToSelect {

	private Select<?> select;

	public TransformationToSelect(Select<?> select) {
		this.select = select;
	}

	public Select<?> get() {
		return select;
	}

	/**
	 * Folds a last order transformation into the statement when it has no order of its own; the
	 * others stay in place. A top or skip stays a transformation: the statement's own limit (the
	 * page the adapter asks for) applies after it.
	 */
	public void applyOrderAndLimit() {
		List<CqnTransformation> transformations = select.transformations();
		int last = transformations.size() - 1;
		if (last < 0 || !(transformations.get(last) instanceof CqnOrderByTransformation orderBy)
				|| !select.orderBy().isEmpty()) {
			return;
		}
		select.orderBy(orderBy.orderBy());
		select.transformations(transformations.subList(0, last));
	}

	/**
	 * Folds all transformations that plain clauses can express.
	 */
	public void applyTransformations() {
		List<CqnTransformation> transformations = select.transformations();
		if (transformations.isEmpty()) {
			return;
		}
		CqnSelect source = select.from().isSelect() ? Select.copy(select.from().asSelect()) : null;
		Select<?> current = source != null ? Select.from(source) : SelectBuilder.from(select.from().asRef());
		for (int i = 0; i < transformations.size(); i++) {
			CqnTransformation t = transformations.get(i);
			if (!foldable(t)) {
				current.transformations(transformations.subList(i, transformations.size()));
				break;
			}
			current = apply(current, t);
		}
		select = finish(current, select);
	}

	private static boolean foldable(CqnTransformation t) {
		return switch (t.kind()) {
		case FILTER, SEARCH, ORDERBY, TOP, SKIP, AGGREGATE, GROUPBY, COMPUTE -> true;
		default -> false;
		};
	}

	private static long limitTop(CqnTransformation t) {
		return t instanceof CqnTopTransformation top ? top.top() : -1;
	}

	private static long limitSkip(CqnTransformation t) {
		return t instanceof CqnSkipTransformation skip ? skip.skip() : 0;
	}

	/**
	 * The limit of applying limit (top2, skip2) on the result of limit (top1, skip1); top -1 is no
	 * limit.
	 */
	private static long[] compose(long top1, long skip1, long top2, long skip2) {
		long skip = skip1 + skip2;
		long remaining = top1 < 0 ? -1 : Math.max(0, top1 - skip2);
		long top;
		if (remaining < 0) {
			top = top2;
		} else if (top2 < 0) {
			top = remaining;
		} else {
			top = Math.min(remaining, top2);
		}
		return new long[] { top, skip };
	}

	/**
	 * True if the rows of the select are no longer the rows of its source (columns, groups).
	 */
	private static boolean shaped(CqnSelect s) {
		return !s.items().isEmpty() || !s.groupBy().isEmpty();
	}

	private static boolean limited(CqnSelect s) {
		return s.top() >= 0 || s.skip() > 0;
	}

	private static CqnPredicate and(Optional<CqnPredicate> existing, CqnPredicate predicate) {
		if (existing.isEmpty()) {
			return predicate;
		}
		if (predicate == null) {
			return existing.get();
		}
		List<CqnPredicate> predicates = new ArrayList<>();
		predicates.add(existing.get());
		predicates.add(predicate);
		return new Conjunction(predicates);
	}

	private static Select<?> wrap(Select<?> s) {
		return Select.from(s);
	}

	private static Select<?> apply(Select<?> current, CqnTransformation t) {
		switch (t.kind()) {
		case FILTER:
			if (shaped(current) || limited(current)) {
				current = wrap(current);
			}
			return current.where(and(current.where(), ((CqnFilterTransformation) t).filter()));
		case SEARCH:
			if (shaped(current) || limited(current)) {
				current = wrap(current);
			}
			return current.search(and(current.search(), ((CqnSearchTransformation) t).search()));
		case ORDERBY:
			if (limited(current)) {
				current = wrap(current);
			}
			return current.orderBy(((CqnOrderByTransformation) t).orderBy());
		case TOP:
		case SKIP:
			long[] limit = compose(current.top(), current.skip(), limitTop(t), limitSkip(t));
			return current.limit(limit[0], limit[1]);
		case AGGREGATE:
			if (shaped(current) || limited(current)) {
				current = wrap(current);
			}
			return current.columns(((CqnAggregateTransformation) t).aggregations());
		case GROUPBY:
			if (shaped(current) || limited(current)) {
				current = wrap(current);
			}
			CqnGroupByTransformation groupBy = (CqnGroupByTransformation) t;
			List<CqnSelectListItem> columns = new ArrayList<>();
			for (CqnValue dimension : groupBy.dimensions()) {
				columns.add(new SelectListValue(dimension, null));
			}
			for (CqnTransformation nested : groupBy.transformations()) {
				if (nested instanceof CqnAggregateTransformation aggregate) {
					columns.addAll(aggregate.aggregations());
				} else if (nested instanceof CqnComputeTransformation compute) {
					columns.addAll(compute.computations());
				}
			}
			return current.groupBy(groupBy.dimensions()).columns(columns);
		case COMPUTE:
			if (!current.groupBy().isEmpty() || limited(current)) {
				current = wrap(current);
			}
			List<CqnSelectListItem> computed = new ArrayList<>(current.items());
			if (computed.isEmpty()) {
				computed.add(CqnStar.star());
			}
			computed.addAll(((CqnComputeTransformation) t).computations());
			return current.columns(computed);
		default:
			return current;
		}
	}

	/**
	 * Applies the select's own clauses on the folded transformations.
	 */
	private static Select<?> finish(Select<?> current, Select<?> original) {
		boolean hasLeftovers = !current.transformations().isEmpty();
		if (!hasLeftovers && !shaped(current) && !limited(current)) {
			// the rows are still those of the source: merge the clauses
			current.where(and(current.where(), original.where().orElse(null)));
			current.search(and(current.search(), original.search().orElse(null)));
			if (!original.orderBy().isEmpty()) {
				current.orderBy(original.orderBy());
			}
			return copyRest(current, original);
		}
		if (!hasLeftovers && !limited(current) && original.where().isEmpty() && original.search().isEmpty()
				&& original.orderBy().isEmpty() && original.groupBy().isEmpty() && original.having().isEmpty()) {
			List<CqnSelectListItem> narrowed = narrow(current.items(), original.items());
			if (narrowed != null) {
				current.columns(narrowed);
				current.limit(original.top(), original.skip());
				if (original.hasInlineCount()) {
					current.inlineCount();
				}
				return current;
			}
		}
		Select<?> outer = wrap(current);
		original.where().ifPresent(outer::where);
		original.search().ifPresent(outer::search);
		outer.orderBy(original.orderBy());
		return copyRest(outer, original);
	}

	private static Select<?> copyRest(Select<?> target, Select<?> original) {
		target.columns(original.items());
		if (!original.groupBy().isEmpty()) {
			target.groupBy(original.groupBy());
		}
		original.having().ifPresent(target::having);
		target.limit(original.top(), original.skip());
		if (original.hasInlineCount()) {
			target.inlineCount();
		}
		return target;
	}

	/**
	 * The columns of the folded select that the wanted items name (by display name; paths through
	 * associations are kept), or null if an item is not among them.
	 */
	private static List<CqnSelectListItem> narrow(List<CqnSelectListItem> columns, List<CqnSelectListItem> wanted) {
		if (wanted.isEmpty() || wanted.stream().anyMatch(CqnSelectListItem::isStar)) {
			return columns;
		}
		List<String> names = new ArrayList<>();
		for (CqnSelectListItem item : wanted) {
			if (!item.isValue()) {
				return null;
			}
			names.add(item.asValue().displayName());
		}
		List<CqnSelectListItem> narrowed = new ArrayList<>();
		List<String> found = new ArrayList<>();
		for (CqnSelectListItem column : columns) {
			if (column.isStar()) {
				return null;
			}
			if (!column.isValue()) {
				continue;
			}
			CqnSelectListValue value = column.asValue();
			String name = value.displayName();
			String first = value.value().isRef() && value.alias().isEmpty()
					? value.value().asRef().segments().get(0).id()
					: name;
			if (names.contains(name) || names.contains(first)) {
				narrowed.add(column);
				found.add(names.contains(name) ? name : first);
			} else if (!first.equals(name)) {
				narrowed.add(column);
			}
		}
		return found.containsAll(names) ? narrowed : null;
	}

}
