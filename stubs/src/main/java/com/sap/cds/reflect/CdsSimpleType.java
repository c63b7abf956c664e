// Stand-in for the service runtime, which cannot be had here: a scalar type (cds.String, cds.Integer ...).
package com.sap.cds.reflect;

public interface CdsSimpleType extends CdsType {

	CdsBaseType getType();

	/** @return the length (cds.String, cds.Binary), or null */
	Integer getLength();

	/** @return the precision (cds.Decimal), or null */
	Integer getPrecision();

	/** @return the scale (cds.Decimal), or null */
	Integer getScale();

}
