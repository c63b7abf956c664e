// Stand-in for the service runtime, which cannot be had here: the type of an association or composition element.
package com.sap.cds.reflect;

import java.util.Optional;

import com.sap.cds.ql.cqn.CqnPredicate;

public interface CdsAssociationType extends CdsType {

	CdsEntity getTarget();

	boolean isComposition();

	/** @return true if the cardinality's max is '*' or greater than 1 */
	boolean isToMany();

	/** @return the on condition of an unmanaged association, empty for managed ones */
	Optional<CqnPredicate> onCondition();

}
