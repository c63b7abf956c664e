// Stand-in for the service runtime, which cannot be had here: helpers over statements and the model (the keys a statement targets).
package com.sap.cds.services.utils.model;

import java.util.stream.Collectors;

import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.reflect.CdsModel;

public final class CdsModelUtils {

	private CdsModelUtils() {
	}

	/**
	 * The key values in the last segment of the statement's target, e.g. "ID=5,IsActiveEntity=true".
	 */
	public static String getTargetKeysAsString(CdsModel model, CqnToken statementOrRef) {
		CqnStructuredTypeRef ref;
		if (statementOrRef instanceof CqnStructuredTypeRef r) {
			ref = r;
		} else if (statementOrRef instanceof CqnSelect s) {
			ref = s.ref();
		} else if (statementOrRef instanceof CqnUpdate u) {
			ref = u.ref();
		} else if (statementOrRef instanceof CqnDelete d) {
			ref = d.ref();
		} else if (statementOrRef instanceof CqnInsert i) {
			ref = i.ref();
		} else if (statementOrRef instanceof CqnUpsert u) {
			ref = u.ref();
		} else {
			throw new IllegalArgumentException("No target in " + statementOrRef.toJson());
		}
		return CqnAnalyzer.create(model).analyze(ref).targetKeys().entrySet().stream()
				.map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(","));
	}

}
