// Stand-in for the service runtime, which cannot be had here: implemented by plug-ins that want the runtime handed to them.
package com.sap.cds.services.runtime;

public interface CdsRuntimeAware {

	void setCdsRuntime(CdsRuntime runtime);

}
