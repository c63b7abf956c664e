// Stand-in for the service runtime, which cannot be had here: the type of an array ("many") element, parameter or return.
package com.sap.cds.reflect;

public interface CdsArrayedType extends CdsType {

	CdsType getItemsType();

}
