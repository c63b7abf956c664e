// Stand-in for the service runtime, which cannot be had here: a type of the CDS model: simple, structured (incl. entities), association or array.
package com.sap.cds.reflect;

public interface CdsType extends CdsDefinition {

	boolean isSimple();

	boolean isStructured();

	boolean isAssociation();

	boolean isArrayed();

}
