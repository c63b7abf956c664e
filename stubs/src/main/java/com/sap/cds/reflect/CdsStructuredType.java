// Stand-in for the service runtime, which cannot be had here: a type with elements (structured types and entities).
package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

public interface CdsStructuredType extends CdsType {

	/**
	 * @param name an element name; a dotted path ("dimensions.height") is followed through
	 *             structured elements and associations
	 */
	Optional<CdsElement> findElement(String name);

	/** @throws CdsElementNotFoundException if there is no such element */
	CdsElement getElement(String name);

	/** @return all elements in declaration order (foreign keys of managed associations included) */
	Stream<CdsElement> elements();

	Stream<CdsElement> keyElements();

	Stream<CdsElement> associations();

	Stream<CdsElement> nonAssociationElements();

	/** @throws CdsElementNotFoundException if the element is not an association */
	CdsElement getAssociation(String name);

	/** @param associationPath association names, dot separated; returns the target of the last */
	CdsStructuredType getTargetOf(String associationPath);

}
