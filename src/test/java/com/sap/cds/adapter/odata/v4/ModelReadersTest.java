/*
 * Reads the example CSN straight from disk, with no host, and tests EdmxFlavourMapper on it. With
 * V4 the mapper turns the flattened EDMX names into dotted CSN paths and back, for single names
 * and for whole rows. X4 leaves the names as they are. When rows are turned back into EDMX form, a
 * predicate on association paths decides which associations count as expanded.
 */
package com.sap.cds.adapter.odata.v4;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sap.cds.adapter.odata.v4.utils.mapper.EdmxFlavourMapper;
import com.sap.cds.adapter.odata.v4.utils.mapper.EdmxFlavourMapper.EdmxFlavour;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;

/** The adapter's own readers of the CDS model, on the example model. */
class ModelReadersTest {

	/**
	 * Shared by the tests and only read by them.
	 */
	private static CdsModel model;
	private static CdsEntity books;

	@BeforeAll
	static void readModel() throws Exception {
		// The path is relative, so the test must run from the project directory.
		try (InputStream csn = Files.newInputStream(Path.of("stubs/example/csn.json"))) {
			model = CdsModelReader.read(csn);
		}
		books = model.getEntity("CatalogService.Books");
	}

	@Test
	void v4MapperRenamesElements() {
		// The boolean picks the direction: true maps EDMX names to CSN, false maps CSN names to
		// EDMX.
		EdmxFlavourMapper toCsn = EdmxFlavourMapper.create(EdmxFlavour.V4, true);
		EdmxFlavourMapper toEdmx = EdmxFlavourMapper.create(EdmxFlavour.V4, false);
		assertEquals("author.ID", toCsn.remap("author_ID", books));
		assertEquals("dimensions.height", toCsn.remap("dimensions_height", books));
		// A plain element keeps its name.
		assertEquals("title", toCsn.remap("title", books));
		assertEquals("author_ID", toEdmx.remap("author.ID", books));
		assertEquals("dimensions_width", toEdmx.remap("dimensions.width", books));
		// X4 keeps the names
		assertEquals("dimensions_height", EdmxFlavourMapper.create(EdmxFlavour.X4, true).remap("dimensions_height", books));

		// An association shows up both under its own name and as its flattened foreign key.
		// distinct drops repeated names and keeps the first order.
		assertEquals(List.of("ID", "parent", "parent_ID", "book", "book_ID", "quantity"), toEdmx
				.createMappings(model.getEntity("CatalogService.OrderItems")).map(m -> m.getEdmxName()).distinct().toList());
	}

	@Test
	void v4MapperRemapsData() {
		// A mutable map, because remap changes the row in place.
		Map<String, Object> row = new HashMap<>(Map.of("ID", 201, "author_ID", 101, "dimensions_height", 19.8));
		EdmxFlavourMapper.create(EdmxFlavour.V4, true).remap(row, books);
		// The flattened keys are grouped into nested maps: author_ID becomes author.ID.
		assertEquals(Map.of("ID", 201, "author", Map.of("ID", 101), "dimensions", Map.of("height", 19.8)), row);

		EdmxFlavourMapper toEdmx = EdmxFlavourMapper.create(EdmxFlavour.V4, false);
		// a not expanded association that holds only its keys is left out
		toEdmx.remap(List.of(row), books, path -> false);
		// The nesting is flattened again, so the row is back in its first form.
		assertEquals(Map.of("ID", 201, "author_ID", 101, "dimensions_height", 19.8), row);

		// an expanded association keeps its values next to the foreign key, also when nested
		Map<String, Object> book = new HashMap<>(Map.of("ID", 201, "author", new HashMap<>(Map.of("ID", 101))));
		Map<String, Object> author = new HashMap<>(Map.of("ID", 101, "books", List.of(book)));
		// The path is built from the root entity: books from Authors, then author from Books.
		toEdmx.remap(List.of(author), model.getEntity("CatalogService.Authors"), path -> path.equals("books.author"));
		// The book keeps both the author map and author_ID.
		assertEquals(Map.of("ID", 201, "author_ID", 101, "author", Map.of("ID", 101)), book);
	}

}
