// Stand-in for the service runtime, which cannot be had here: an association or composition: target, cardinality, foreign keys (managed) or on condition (unmanaged).
package com.sap.cds.reflect.impl;

import java.util.Map;
import java.util.Optional;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.impl.CqnJson;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsKind;

public class CdsAssociationTypeImpl extends CdsTypeImpl implements CdsAssociationType {

	private final CdsModelImpl model;
	private final String target;
	private final boolean composition;
	private final boolean toMany;
	private final Map<String, String> foreignKeys;
	private final JsonNode on;
	private CqnPredicate onCondition;

	CdsAssociationTypeImpl(CdsModelImpl model, String qualifiedName, Annotations annotations, String target,
			boolean composition, boolean toMany, Map<String, String> foreignKeys, JsonNode on) {
		super(qualifiedName, CdsKind.TYPE, annotations);
		this.model = model;
		this.target = target;
		this.composition = composition;
		this.toMany = toMany;
		this.foreignKeys = foreignKeys;
		this.on = on;
	}

	@Override
	public boolean isAssociation() {
		return true;
	}

	@Override
	public CdsEntity getTarget() {
		return model.getEntity(target);
	}

	@Override
	public boolean isComposition() {
		return composition;
	}

	@Override
	public boolean isToMany() {
		return toMany;
	}

	@Override
	public synchronized Optional<CqnPredicate> onCondition() {
		if (on != null && onCondition == null) {
			onCondition = CqnJson.predicate(on);
		}
		return Optional.ofNullable(onCondition);
	}

	/**
	 * @return for a managed association: target key name (dotted if nested) -> name of the local
	 *         foreign key element, e.g. "ID" -> "author_ID"; empty for an unmanaged one
	 */
	public Map<String, String> foreignKeys() {
		return foreignKeys;
	}

}
