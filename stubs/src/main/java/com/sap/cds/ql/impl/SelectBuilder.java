// Stand-in for the service runtime, which cannot be had here: a select statement, built clause by clause and readable back.
package com.sap.cds.ql.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;

public final class SelectBuilder<T extends StructuredType<?>> implements Select<T>, Json.Node {

	private CqnSource source;
	private List<CqnSelectListItem> items = new ArrayList<>();
	private CqnPredicate where;
	private CqnPredicate search;
	private List<CqnValue> groupBy = List.of();
	private CqnPredicate having;
	private List<CqnSortSpecification> orderBy = List.of();
	private long top = -1;
	private long skip;
	private boolean inlineCount;
	private List<CqnTransformation> transformations = List.of();

	private SelectBuilder(CqnSource source) {
		this.source = source;
	}

	public static Select<StructuredType<?>> from(CqnStructuredTypeRef ref) {
		return new SelectBuilder<>(ref);
	}

	public static Select<StructuredType<?>> from(CqnSelect subSelect) {
		return new SelectBuilder<>(subSelect);
	}

	/**
	 * A deep copy: source, clauses and columns (nested expands and sub-selects included).
	 */
	public static Select<StructuredType<?>> copy(CqnSelect select) {
		CqnSource from = select.from();
		SelectBuilder<StructuredType<?>> copy = new SelectBuilder<>(
				from.isSelect() ? copy(from.asSelect()) : from);
		copy.items = copyItems(select.items());
		copy.where = select.where().orElse(null);
		copy.search = select.search().orElse(null);
		copy.groupBy = List.copyOf(select.groupBy());
		copy.having = select.having().orElse(null);
		copy.orderBy = List.copyOf(select.orderBy());
		copy.top = select.top();
		copy.skip = select.skip();
		copy.inlineCount = select.hasInlineCount();
		copy.transformations = List.copyOf(select.transformations());
		return copy;
	}

	static List<CqnSelectListItem> copyItems(List<? extends CqnSelectListItem> items) {
		List<CqnSelectListItem> copy = new ArrayList<>(items.size());
		for (CqnSelectListItem item : items) {
			copy.add(item instanceof ExpandBuilder<?> e ? e.copy() : item);
		}
		return copy;
	}

	@Override
	public CqnSource from() {
		return source;
	}

	@Override
	public CqnStructuredTypeRef ref() {
		if (!source.isRef()) {
			throw new IllegalStateException("The select is from a sub-select, not from a reference");
		}
		return source.asRef();
	}

	@Override
	public List<CqnSelectListItem> items() {
		return items;
	}

	@Override
	public Optional<CqnPredicate> where() {
		return Optional.ofNullable(where);
	}

	@Override
	public Optional<CqnPredicate> search() {
		return Optional.ofNullable(search);
	}

	@Override
	public List<CqnValue> groupBy() {
		return groupBy;
	}

	@Override
	public Optional<CqnPredicate> having() {
		return Optional.ofNullable(having);
	}

	@Override
	public List<CqnSortSpecification> orderBy() {
		return orderBy;
	}

	@Override
	public long top() {
		return top;
	}

	@Override
	public long skip() {
		return skip;
	}

	@Override
	public boolean hasInlineCount() {
		return inlineCount;
	}

	@Override
	public List<CqnTransformation> transformations() {
		return transformations;
	}

	@Override
	public Select<T> columns(CqnSelectListItem... items) {
		return columns(List.of(items));
	}

	@Override
	public Select<T> columns(List<? extends CqnSelectListItem> items) {
		this.items = new ArrayList<>(items);
		return this;
	}

	@Override
	public Select<T> columns(Stream<? extends CqnSelectListItem> items) {
		return columns(items.collect(Collectors.toList()));
	}

	@Override
	public Select<T> where(CqnPredicate predicate) {
		this.where = predicate;
		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Select<T> where(Function<? super T, ? extends CqnPredicate> predicate) {
		StructuredType<?> target = new StructuredTypeImpl(source.isRef() ? RefSegment.copy(source.asRef().segments()) : List.of());
		return where(predicate.apply((T) target));
	}

	@Override
	public Select<T> search(CqnPredicate predicate) {
		this.search = predicate;
		return this;
	}

	@Override
	public Select<T> groupBy(List<? extends CqnValue> values) {
		this.groupBy = List.copyOf(values);
		return this;
	}

	@Override
	public Select<T> having(CqnPredicate predicate) {
		this.having = predicate;
		return this;
	}

	@Override
	public Select<T> orderBy(List<CqnSortSpecification> sortSpecifications) {
		this.orderBy = List.copyOf(sortSpecifications);
		return this;
	}

	@Override
	public Select<T> limit(long top) {
		return limit(top, 0);
	}

	@Override
	public Select<T> limit(long top, long skip) {
		this.top = top;
		this.skip = skip;
		return this;
	}

	@Override
	public Select<T> inlineCount() {
		this.inlineCount = true;
		return this;
	}

	@Override
	public Select<T> transformations(List<? extends CqnTransformation> transformations) {
		this.transformations = List.copyOf(transformations);
		return this;
	}

	@Override
	public void accept(CqnVisitor visitor) {
		source.accept(visitor);
		items.forEach(i -> i.accept(visitor));
		where().ifPresent(p -> p.accept(visitor));
		having().ifPresent(p -> p.accept(visitor));
	}

	static void limitJson(ObjectNode o, long top, long skip) {
		if (top >= 0 || skip > 0) {
			ObjectNode limit = o.putObject("limit");
			if (top >= 0) {
				limit.putObject("rows").put("val", top);
			}
			if (skip > 0) {
				limit.putObject("offset").put("val", skip);
			}
		}
	}

	@Override
	public JsonNode toJsonNode() {
		ObjectNode select = Json.F.objectNode();
		select.set("from", Json.of(source));
		if (!items.isEmpty()) {
			ArrayNode columns = select.putArray("columns");
			items.forEach(i -> columns.add(Json.of(i)));
		}
		if (where != null) {
			select.set("where", Json.xpr(where));
		}
		if (search != null) {
			select.set("search", Json.xpr(search));
		}
		if (!groupBy.isEmpty()) {
			select.set("groupBy", Json.array(groupBy));
		}
		if (having != null) {
			select.set("having", Json.xpr(having));
		}
		if (!orderBy.isEmpty()) {
			select.set("orderBy", Json.array(orderBy));
		}
		limitJson(select, top, skip);
		if (inlineCount) {
			select.put("count", true);
		}
		if (!transformations.isEmpty()) {
			select.set("transformations", Json.array(transformations));
		}
		ObjectNode o = Json.F.objectNode();
		o.set("SELECT", select);
		return o;
	}

	@Override
	public String toJson() {
		return Json.text(toJsonNode());
	}

	@Override
	public String toString() {
		return toJson();
	}

}
