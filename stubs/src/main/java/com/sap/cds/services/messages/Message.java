// Stand-in for the service runtime, which cannot be had here: a message that is sent back to the client with the response.
package com.sap.cds.services.messages;

/** Messages have no code and no long text here. */
public interface Message {

	enum Severity {
		SUCCESS(1), INFO(2), WARNING(3), ERROR(4);

		private final int numericSeverity;

		Severity(int numericSeverity) {
			this.numericSeverity = numericSeverity;
		}

		public int getNumericSeverity() {
			return numericSeverity;
		}
	}

	String getMessage();

	String getCode();

	Severity getSeverity();

	MessageTarget getTarget();

	String getLongTextUrl();

	/** Points the message at a parameter, e.g. "in/stock" or "quantity". */
	Message target(String parameter);

}
