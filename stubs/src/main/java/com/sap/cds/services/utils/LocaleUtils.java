// Stand-in for the service runtime, which cannot be had here: picks the locale of a request from its parameters and headers.
package com.sap.cds.services.utils;

import java.util.Locale;

import com.sap.cds.services.environment.CdsProperties;

public class LocaleUtils {

	public LocaleUtils(CdsProperties properties) {
		// the stand-in has no locale settings
	}

	/**
	 * The first given of: the sap-locale parameter, the sap-language parameter, the
	 * x-sap-request-language header, the first language of Accept-Language; null when none is.
	 */
	public Locale getLocale(String sapLocale, String acceptLanguage, String sapLanguage, String requestLanguage) {
		for (String tag : new String[] { sapLocale, sapLanguage, requestLanguage, firstLanguage(acceptLanguage) }) {
			if (!StringUtils.isEmpty(tag) && !"*".equals(tag.trim())) {
				return Locale.forLanguageTag(tag.trim().replace('_', '-'));
			}
		}
		return null;
	}

	/** The language of Accept-Language with the highest weight, e.g. "de" from "en;q=0.5, de". */
	private static String firstLanguage(String acceptLanguage) {
		if (StringUtils.isEmpty(acceptLanguage)) {
			return null;
		}
		String best = null;
		double bestWeight = -1;
		for (String range : acceptLanguage.split(",")) {
			String[] parts = range.trim().split(";");
			double weight = 1;
			for (int i = 1; i < parts.length; i++) {
				String p = parts[i].trim();
				if (p.startsWith("q=")) {
					try {
						weight = Double.parseDouble(p.substring(2));
					} catch (NumberFormatException e) {
						weight = 0;
					}
				}
			}
			if (!parts[0].isBlank() && weight > bestWeight) {
				best = parts[0].trim();
				bestWeight = weight;
			}
		}
		return best;
	}

}
