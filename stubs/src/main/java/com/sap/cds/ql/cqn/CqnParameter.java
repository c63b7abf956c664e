// Stand-in for the service runtime, which cannot be had here: a named parameter, bound from a parameter set when the statement is executed.
package com.sap.cds.ql.cqn;

public interface CqnParameter extends CqnValue {

	String name();

}
