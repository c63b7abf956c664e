// Stand-in for the service runtime, which cannot be had here: the kinds of definitions a CSN model has.
package com.sap.cds.reflect;

public enum CdsKind {
	CONTEXT, SERVICE, ENTITY, TYPE, ASPECT, EVENT, ACTION, FUNCTION
}
