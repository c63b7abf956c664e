// Stand-in for the service runtime, which cannot be had here: a hierarchy transformation (top levels, ancestors, descendants); left on the statement for the executor.
package com.sap.cds.ql.cqn.transformation;

public interface CqnHierarchyTransformation extends CqnTransformation {

}
