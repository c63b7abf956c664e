// Stand-in for the service runtime, which cannot be had here: gives the texts of the i18n*.properties files of a folder, per locale.
package com.sap.cds.services.impl.runtime;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import com.sap.cds.adapter.edmx.EdmxI18nProvider;

public class FolderI18nProvider implements EdmxI18nProvider {

	private final Path folder;

	public FolderI18nProvider(Path folder) {
		this.folder = folder;
	}

	/** i18n.properties, overlaid by i18n_<language>.properties and then by i18n_<language>_<COUNTRY>.properties. */
	@Override
	public Map<String, String> getTexts(Locale locale) {
		Map<String, String> texts = new HashMap<>(read("i18n.properties"));
		if (locale != null && !locale.getLanguage().isEmpty()) {
			texts.putAll(read("i18n_" + locale.getLanguage() + ".properties"));
			if (!locale.getCountry().isEmpty()) {
				texts.putAll(read("i18n_" + locale.getLanguage() + "_" + locale.getCountry() + ".properties"));
			}
		}
		return texts;
	}

	private Map<String, String> read(String name) {
		Path file = folder.resolve(name);
		Map<String, String> texts = new HashMap<>();
		if (Files.isRegularFile(file)) {
			Properties properties = new Properties();
			try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				properties.load(reader);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			properties.stringPropertyNames().forEach(k -> texts.put(k, properties.getProperty(k)));
		}
		return texts;
	}

}
