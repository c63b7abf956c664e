// Stand-in for the service runtime, which cannot be had here: the runtime's environment, holding its configuration.
package com.sap.cds.services.environment;

public interface CdsEnvironment {

	CdsProperties getCdsProperties();

}
