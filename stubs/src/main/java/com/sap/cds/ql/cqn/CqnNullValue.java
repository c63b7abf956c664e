// Stand-in for the service runtime, which cannot be had here: the null value.
package com.sap.cds.ql.cqn;

public interface CqnNullValue extends CqnValue {

}
