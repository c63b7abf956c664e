// Stand-in for the service runtime, which cannot be had here: helpers that change statements (add a where condition).
package com.sap.cds.services.utils.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.impl.RefSegment;
import com.sap.cds.ql.impl.StructuredTypeImpl;

public final class CqnUtils {

	private CqnUtils() {
	}

	/**
	 * A copy of the statement (select, update or delete) with the predicate and-ed to its where
	 * clause; a null predicate leaves it as it is.
	 */
	@SuppressWarnings("unchecked")
	public static <S extends CqnStatement> S addWhere(S statement, CqnPredicate predicate) {
		if (predicate == null) {
			return statement;
		}
		if (statement instanceof CqnSelect select) {
			Select<?> copy = Select.copy(select);
			return (S) copy.where(and(select.where(), predicate));
		}
		if (statement instanceof CqnUpdate update) {
			return (S) Update.entity(type(update.ref().segments())).data(update.data())
					.where(and(update.where(), predicate));
		}
		if (statement instanceof CqnDelete delete) {
			return (S) Delete.from(type(delete.ref().segments())).where(and(delete.where(), predicate));
		}
		throw new IllegalArgumentException("No where clause in " + statement.toJson());
	}

	private static StructuredTypeImpl type(List<? extends CqnReference.Segment> segments) {
		return new StructuredTypeImpl(RefSegment.copy(segments));
	}

	private static CqnPredicate and(Optional<CqnPredicate> where, CqnPredicate predicate) {
		if (where.isEmpty()) {
			return predicate;
		}
		List<CqnPredicate> predicates = new ArrayList<>();
		predicates.add(where.get());
		predicates.add(predicate);
		return new Conjunction(predicates);
	}

}
