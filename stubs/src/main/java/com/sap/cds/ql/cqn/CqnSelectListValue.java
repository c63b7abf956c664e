// Stand-in for the service runtime, which cannot be had here: a value in the select list, with an optional alias.
package com.sap.cds.ql.cqn;

import java.util.Optional;

public interface CqnSelectListValue extends CqnSelectListItem {

	CqnValue value();

	Optional<String> alias();

	/**
	 * The alias if there is one, else the dotted path of a reference (else the JSON of the value).
	 */
	default String displayName() {
		if (alias().isPresent()) {
			return alias().get();
		}
		CqnValue value = value();
		return value.isRef() ? value.asRef().path() : value.toJson();
	}

	@Override
	default boolean isValue() {
		return true;
	}

	@Override
	default CqnSelectListValue asValue() {
		return this;
	}

	@Override
	default CqnToken token() {
		return value();
	}

}
