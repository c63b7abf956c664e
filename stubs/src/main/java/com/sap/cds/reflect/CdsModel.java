// Stand-in for the service runtime, which cannot be had here: the whole CDS model read from a CSN file.
package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

public interface CdsModel {

	Stream<CdsService> services();

	/** @throws CdsDefinitionNotFoundException if there is no such service */
	CdsService getService(String qualifiedName);

	Stream<CdsEntity> entities();

	Optional<CdsEntity> findEntity(String qualifiedName);

	/** @throws CdsDefinitionNotFoundException if there is no such entity */
	CdsEntity getEntity(String qualifiedName);

	/** @throws CdsDefinitionNotFoundException if there is no such entity or structured type */
	CdsStructuredType getStructuredType(String qualifiedName);

}
