/*
 * Mutable holder pairing one Olingo entity with the expand option that applies to it; both stay
 * null until their setters are called.
 */
package com.sap.cds.adapter.odata.v4.processors.impl;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.server.api.uri.queryoption.ExpandOption;

public class EntityResult {
	private ExpandOption expand;
	private Entity entity;

	public ExpandOption getExpand() {
		return expand;
	}

	public void setExpand(ExpandOption expand) {
		this.expand = expand;
	}

	public Entity getEntity() {
		return entity;
	}

	public void setEntity(Entity entity) {
		this.entity = entity;
	}
}
