// Stand-in for the service runtime, which cannot be had here: a statement (select, insert, upsert, update, delete).
package com.sap.cds.ql.cqn;

public interface CqnStatement extends CqnToken {

	default boolean isSelect() {
		return this instanceof CqnSelect;
	}

	default boolean isInsert() {
		return this instanceof CqnInsert;
	}

	default boolean isUpsert() {
		return this instanceof CqnUpsert;
	}

	default boolean isUpdate() {
		return this instanceof CqnUpdate;
	}

	default boolean isDelete() {
		return this instanceof CqnDelete;
	}

	default CqnSelect asSelect() {
		return (CqnSelect) this;
	}

	default CqnInsert asInsert() {
		return (CqnInsert) this;
	}

	default CqnUpsert asUpsert() {
		return (CqnUpsert) this;
	}

	default CqnUpdate asUpdate() {
		return (CqnUpdate) this;
	}

	default CqnDelete asDelete() {
		return (CqnDelete) this;
	}

}
