// Stand-in for the service runtime, which cannot be had here: small string helpers.
package com.sap.cds.services.utils;

import java.text.MessageFormat;
import java.util.Arrays;

public class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/** Strips the character from both ends, as often as it is there. */
	public static String trim(String value, char c) {
		if (value == null) {
			return null;
		}
		int start = 0;
		int end = value.length();
		while (start < end && value.charAt(start) == c) {
			start++;
		}
		while (end > start && value.charAt(end - 1) == c) {
			end--;
		}
		return value.substring(start, end);
	}

	/**
	 * Fills a message template: each "{}" takes the next argument, "{0}", "{1}"... take the
	 * argument at that index. A trailing Throwable is not an argument, unless it is the only one:
	 * then its message fills the template.
	 */
	public static String format(String template, Object... args) {
		if (template == null || args == null || args.length == 0) {
			return template;
		}
		int count = args[args.length - 1] instanceof Throwable ? args.length - 1 : args.length;
		Object[] values = count > 0 ? Arrays.copyOf(args, count)
				: new Object[] { ((Throwable) args[0]).getLocalizedMessage() };
		if (template.matches("(?s).*\\{\\d+\\}.*")) {
			return MessageFormat.format(template.replace("'", "''"), values);
		}
		StringBuilder out = new StringBuilder();
		int from = 0;
		int i = 0;
		int at;
		while ((at = template.indexOf("{}", from)) >= 0) {
			out.append(template, from, at).append(i < values.length ? String.valueOf(values[i++]) : "{}");
			from = at + 2;
		}
		return out.append(template.substring(from)).toString();
	}

}
