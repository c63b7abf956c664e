// Stand-in for the service runtime, which cannot be had here: the runtime's exception, carrying an error status, a message template with arguments and an optional target.
package com.sap.cds.services;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.sap.cds.services.messages.MessageTarget;
import com.sap.cds.services.utils.StringUtils;

public class ServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	private static final String BUNDLE = "com.sap.cds.services.errors";

	protected final ErrorStatus errorStatus;
	protected final String template;
	protected final Object[] args;
	private MessageTarget messageTarget;

	/** Wraps the cause; a wrapped ServiceException gives its status, target and texts. */
	public ServiceException(Throwable cause) {
		this(cause instanceof ServiceException se ? se.errorStatus : ErrorStatuses.SERVER_ERROR,
				cause == null ? null : cause.getMessage(), cause);
		if (cause instanceof ServiceException se) {
			this.messageTarget = se.messageTarget;
		}
	}

	/** The message is a text whose "{}" are replaced by the args; a trailing Throwable becomes the cause. */
	public ServiceException(ErrorStatus errorStatus, String message, Object... args) {
		super(format(message, args), cause(args));
		this.errorStatus = errorStatus == null ? ErrorStatuses.SERVER_ERROR : errorStatus;
		this.template = message;
		this.args = args;
	}

	public ErrorStatus getErrorStatus() {
		return errorStatus;
	}

	public MessageTarget getMessageTarget() {
		return messageTarget;
	}

	/** Points the error at an element or parameter, e.g. "quantity". */
	public ServiceException messageTarget(String parameter) {
		this.messageTarget = MessageTarget.create(parameter);
		return this;
	}

	@Override
	public String getLocalizedMessage() {
		return getLocalizedMessage(Locale.getDefault());
	}

	/** The message in the locale's language, when the runtime has a text for the template. */
	public String getLocalizedMessage(Locale locale) {
		if (getCause() instanceof ServiceException se && args != null && args.length == 1 && args[0] == se) {
			return se.getLocalizedMessage(locale);
		}
		String localized = localizedTemplate(template, locale);
		return localized == null ? getMessage() : format(localized, args);
	}

	/** The text of the runtime's error texts with the key, or null. */
	protected static String localizedTemplate(String key, Locale locale) {
		if (key == null) {
			return null;
		}
		try {
			ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, locale == null ? Locale.ROOT : locale,
					ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
			return bundle.containsKey(key) ? bundle.getString(key) : null;
		} catch (MissingResourceException e) {
			return null;
		}
	}

	protected static String format(String template, Object... args) {
		return StringUtils.format(template, args);
	}

	private static Throwable cause(Object[] args) {
		return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable t ? t : null;
	}

}
