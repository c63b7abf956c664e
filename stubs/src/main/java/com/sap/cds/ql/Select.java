// Stand-in for the service runtime, which cannot be had here: a select statement builder.
package com.sap.cds.ql;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsEntity;

public interface Select<T extends StructuredType<?>> extends CqnSelect {

	static Select<?> from(StructuredType<?> type) {
		return SelectBuilder.from(type.asRef());
	}

	static Select<?> from(CdsEntity entity) {
		return from(CQL.entity(entity.getQualifiedName()));
	}

	static Select<?> from(String entityName) {
		return from(CQL.entity(entityName));
	}

	/**
	 * A select from the rows of a sub-select.
	 */
	static Select<?> from(CqnSelect subSelect) {
		return SelectBuilder.from(subSelect);
	}

	/**
	 * A deep copy.
	 */
	static Select<?> copy(CqnSelect select) {
		return SelectBuilder.copy(select);
	}

	/**
	 * Replaces the columns.
	 */
	Select<T> columns(CqnSelectListItem... items);

	Select<T> columns(List<? extends CqnSelectListItem> items);

	Select<T> columns(Stream<? extends CqnSelectListItem> items);

	/**
	 * Replaces the where clause.
	 */
	Select<T> where(CqnPredicate predicate);

	/**
	 * Replaces the where clause with the predicate built from the select's target.
	 */
	Select<T> where(Function<? super T, ? extends CqnPredicate> predicate);

	Select<T> search(CqnPredicate predicate);

	Select<T> groupBy(List<? extends CqnValue> values);

	Select<T> having(CqnPredicate predicate);

	Select<T> orderBy(List<CqnSortSpecification> sortSpecifications);

	Select<T> limit(long top);

	Select<T> limit(long top, long skip);

	Select<T> inlineCount();

	/**
	 * Replaces the transformations ($apply) of the select.
	 */
	Select<T> transformations(List<? extends CqnTransformation> transformations);

}
