// Stand-in for the service runtime, which cannot be had here: gives the EDMX files "<service qualified name>.xml" of a folder.
package com.sap.cds.services.impl.runtime;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sap.cds.adapter.edmx.EdmxProvider;

public class FolderEdmxProvider implements EdmxProvider {

	private final Path folder;

	public FolderEdmxProvider(Path folder) {
		this.folder = folder;
	}

	/** Read on each call, so that a changed file is served at once. */
	@Override
	public String getEdmx(String serviceName) {
		if (serviceName == null || serviceName.contains("/") || serviceName.contains("\\")) {
			return null;
		}
		Path file = folder.resolve(serviceName + ".xml");
		if (!Files.isRegularFile(file)) {
			return null;
		}
		try {
			return Files.readString(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

}
