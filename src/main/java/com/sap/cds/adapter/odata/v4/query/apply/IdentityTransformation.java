/*
 * Returns the query unchanged, with rank 0, and never asks for the previous query to be wrapped.
 */
package com.sap.cds.adapter.odata.v4.query.apply;

import com.sap.cds.ql.Select;

/**
 * Do nothing.
 *
 */
public class IdentityTransformation implements Transformation {

	/** Singleton access */
	public static final Transformation IDENTITY = new IdentityTransformation();

	/**
	 * Private, so IDENTITY is the only instance this class creates.
	 */
	private IdentityTransformation() {
	}

	@Override
	public Select<?> apply(Select<?> s) {
		return s;
	}

	@Override
	public int rank() {
		return 0;
	}

	@Override
	public boolean requiresWrapping(Transformation previous) {
		// Without this override, rank 0 against a previous rank of 2 would give 0 <= 2 and ask for
		// wrapping.
		return false;
	}
}
