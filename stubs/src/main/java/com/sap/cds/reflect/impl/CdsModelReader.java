// Stand-in for the service runtime, which cannot be had here: reads a CDS model from its compiled CSN JSON.
package com.sap.cds.reflect.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.reflect.CdsModel;

public class CdsModelReader {

	private CdsModelReader() {
	}

	/**
	 * @param csnJson a CSN document: {"definitions": {"<qualified name>": {"kind": ..}, ..}}
	 * @return the model with its services, entities, types, actions and functions
	 */
	public static CdsModel read(InputStream csnJson) {
		try {
			JsonNode csn = new ObjectMapper().readTree(csnJson);
			CdsModelImpl model = new CdsModelImpl(csn.get("definitions"));
			model.resolveAll();
			return model;
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read the CSN model", e);
		}
	}

}
