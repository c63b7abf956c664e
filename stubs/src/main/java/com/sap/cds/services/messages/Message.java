// Stand-in for the service runtime, which cannot be had here: a message that is sent back to the client with the response.
package com.sap.cds.services.messages;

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

	/** Sets the code, e.g. the key of the text. */
	Message code(String code);

	/** Points the message at a parameter, e.g. "in/stock" or "quantity". */
	Message target(String parameter);

	Message longTextUrl(String url);

}
