// Stand-in for the service runtime, which cannot be had here: a parameter (or the return declaration) of an action or function, or a parameter of an entity.
package com.sap.cds.reflect;

public interface CdsParameter extends CdsAnnotatable {

	String getName();

	CdsType getType();

}
