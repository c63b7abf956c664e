// Stand-in for the service runtime, which cannot be had here: a value given as plain native text.
package com.sap.cds.ql.cqn;

public interface CqnPlain extends CqnValue {

	String plain();

}
