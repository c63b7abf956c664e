// Stand-in for the service runtime, which cannot be had here: a ServiceException whose message is the error status's own text.
package com.sap.cds.services.utils;

import java.util.Locale;

import com.sap.cds.services.ErrorStatus;
import com.sap.cds.services.ServiceException;

public class ErrorStatusException extends ServiceException {

	private static final long serialVersionUID = 1L;

	/** The args fill the status's text; a trailing Throwable becomes the cause. */
	public ErrorStatusException(ErrorStatus errorStatus, Object... args) {
		super(errorStatus, errorStatus.getDescription(), args);
	}

	@Override
	public String getLocalizedMessage(Locale locale) {
		String localized = errorStatus instanceof Enum<?> e ? localizedTemplate(e.name(), locale) : null;
		return localized == null ? getMessage() : format(localized, args);
	}

}
