// Stand-in for the service runtime, which cannot be had here: gives the texts that replace {i18n>key} placeholders of EDMX documents.
package com.sap.cds.adapter.edmx;

import java.util.Locale;
import java.util.Map;

public interface EdmxI18nProvider {

	/**
	 * @param locale the requested locale, may be null
	 * @return the texts for the locale, falling back to the language and then to the default texts
	 */
	Map<String, String> getTexts(Locale locale);

}
