/*
 * Checks the read side of the OData V4 adapter by issuing GET requests against fixed seed rows and
 * comparing the JSON, plain-text or binary answers with the values those rows must give. Most
 * tests go through read, which encodes spaces, insists on status 200 and parses the body. The
 * tests that need a raw status, headers or a non-JSON body call the base class's get and json
 * helpers directly. The tests only read, so no test depends on another's outcome.
 */
package com.sap.cds.adapter.odata.v4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Reads of the example's CatalogService through the adapter's servlet in the example host: the
 * values asserted are those of stubs/example/data.
 */
class ReadTest extends ExampleHostTestBase {

	/**
	 * Prefix of every service path below; the X4 flavour is addressed with its own literal prefix
	 * in complexProperty.
	 */
	private static final String CATALOG = "/odata/v4/catalog/";

	private static JsonNode read(String path) throws Exception {
		// Only spaces are percent-encoded, so the tests can write readable query options such as
		// "price gt 12"; quotes, slashes and parentheses are passed as they are.
		HttpResponse<String> response = get(CATALOG + path.replace(" ", "%20"));
		// The body is the failure message, so a failing read shows the server's error JSON instead
		// of just the status.
		assertEquals(200, response.statusCode(), response.body());
		return json(response);
	}

	/** The values of one field in each row of "value". */
	private static List<String> column(JsonNode collection, String field) {
		List<String> values = new ArrayList<>();
		// asText turns numeric keys into strings, which is why IDs are compared as "201" and not
		// 201; a row without the field gives null from get and fails with a NullPointerException.
		collection.get("value").forEach(row -> values.add(row.get(field).asText()));
		return values;
	}

	@Test
	void entitySet() throws Exception {
		JsonNode books = read("Books");
		// Only the suffix is checked, so the assertion holds whatever host and port the context
		// URL starts with.
		assertTrue(books.get("@context").asText().endsWith("/odata/v4/catalog/$metadata#Books"));
		// No $orderby is given, so this pins the order in which the rows come back: ascending ID.
		assertEquals(List.of("201", "207", "251", "252", "271"), column(books, "ID"));
		assertEquals("Wuthering Heights", books.get("value").get(0).get("title").asText());
	}

	@Test
	void filter() throws Exception {
		// The books priced above 12 are 207 (12.34), 251 (13.13) and 252 (14.00).
		assertEquals(List.of("207", "251", "252"), column(read("Books?$filter=price gt 12"), "ID"));
		assertEquals(List.of("251", "252"), column(read("Books?$filter=author/name eq 'Edgar Allan Poe'"), "ID"));
		// Author 107 has books 207 and 271 and author 150 has 251 and 252, while author 101 has
		// only 201, so 101 is filtered out.
		assertEquals(List.of("107", "150"), column(read("Authors?$filter=books/$count gt 1"), "ID"));
	}

	@Test
	void select() throws Exception {
		// The key ID comes back although only title was selected.
		JsonNode book = read("Books?$select=title&$filter=ID eq 251").get("value").get(0);
		List<String> fields = new ArrayList<>();
		book.fieldNames().forEachRemaining(fields::add);
		// Control information such as "@odata..." annotations is dropped, so only data properties
		// are compared.
		fields.removeIf(name -> name.startsWith("@"));
		assertEquals(List.of("ID", "title"), fields);
		assertEquals("The Raven", book.get("title").asText());
	}

	@Test
	void expandWithNestedOptions() throws Exception {
		// Every nested option applies per author: its books are sorted by price, cut to one and
		// counted, and each book expands its author again.
		JsonNode authors = read("Authors?$expand=books($select=title;$orderby=price desc;$top=1;$count=true;"
				+ "$expand=author($select=name))");
		assertEquals(List.of("Emily Brontë", "Charlotte Brontë", "Edgar Allan Poe"), column(authors, "name"));
		List<String> counts = new ArrayList<>();
		List<String> titles = new ArrayList<>();
		authors.get("value").forEach(author -> {
			// The count is taken before $top=1, so it gives all of the author's books although
			// only one is returned.
			counts.add(author.get("books@count").asText());
			assertEquals(1, author.get("books").size());
			JsonNode book = author.get("books").get(0);
			titles.add(book.get("title").asText());
			// The nested expand leads back to the same author, so the names match on both ends.
			assertEquals(author.get("name"), book.get("author").get("name"));
		});
		assertEquals(List.of("1", "2", "2"), counts);
		// These are the dearest book of each author: 207 (12.34) beats 271 for Charlotte, and 252
		// (14.00) beats 251 (13.13) for Poe.
		assertEquals(List.of("Wuthering Heights", "Jane Eyre", "Eleonora"), titles);
	}

	@Test
	void orderBy() throws Exception {
		// 201 and 271 both cost at most 12, and 201 is the dearer of the two.
		assertEquals(List.of("252", "251", "207", "201", "271"), column(read("Books?$orderby=price desc"), "ID"));
		// Author names sort "Charlotte…" < "Edgar…" < "Emily…", giving 107's 207 and 271, then
		// Poe's 252 before 251 by price, then 201.
		assertEquals(List.of("207", "271", "252", "251", "201"),
				column(read("Books?$orderby=author/name,price desc"), "ID"));
	}

	@Test
	void topAndSkip() throws Exception {
		// Price descending gives 252, 251, 207, …; skipping one drops 252 and $top=2 keeps 251 and
		// 207.
		assertEquals(List.of("251", "207"), column(read("Books?$orderby=price desc&$top=2&$skip=1"), "ID"));
	}

	@Test
	void inlineCount() throws Exception {
		JsonNode books = read("Books?$count=true&$filter=stock gt 11&$top=1");
		// The inline count covers all three matches, not just the single row that $top lets
		// through; the first of them by ID is 201.
		assertEquals(3, books.get("@count").asInt());
		assertEquals(List.of("201"), column(books, "ID"));
	}

	@Test
	void search() throws Exception {
		// Only Poe's two books match the search term.
		assertEquals(List.of("251", "252"), column(read("Books?$search=Poe"), "ID"));
	}

	@Test
	void count() throws Exception {
		// $count answers in plain text, so the body is compared as a string and read, which parses
		// JSON, is not used; the space in the filter is encoded by hand for the same reason.
		assertEquals("5", get(CATALOG + "Books/$count").body());
		assertEquals("3", get(CATALOG + "Books/$count?$filter=stock%20gt%2011").body());
		// Counting also works at the end of a navigation path.
		assertEquals("2", get(CATALOG + "Authors(150)/books/$count").body());
	}

	@Test
	void entityByKeyWithETag() throws Exception {
		HttpResponse<String> response = get(CATALOG + "Books(201)");
		assertEquals(200, response.statusCode());
		// The ETag is weak, marked by the W/ prefix; ifNoneMatchWithTheETagGivesNotModified sends
		// this value back.
		assertEquals("W/\"2024-01-10T09:00:00Z\"", response.headers().firstValue("ETag").orElse(null));
		JsonNode book = json(response);
		// A single entity has the "/$entity" context rather than a collection one.
		assertTrue(book.get("@context").asText().endsWith("$metadata#Books/$entity"));
		assertEquals("Wuthering Heights", book.get("title").asText());
		// The to-one association shows up as its flat foreign key author_ID.
		assertEquals(101, book.get("author_ID").asInt());
	}

	@Test
	void navigationBothWays() throws Exception {
		JsonNode author = read("Books(201)/author");
		assertEquals("Emily Brontë", author.get("name").asText());
		assertEquals(List.of("251", "252"), column(read("Authors(150)/books"), "ID"));
	}

	@Test
	void primitivePropertyAndValue() throws Exception {
		JsonNode title = read("Books(201)/title");
		// A single primitive property is wrapped in "value" with a property context URL.
		assertTrue(title.get("@context").asText().endsWith("$metadata#Books(201)/title"));
		assertEquals("Wuthering Heights", title.get("value").asText());
		// Appending $value gives the raw value as text/plain with no JSON around it.
		HttpResponse<String> value = get(CATALOG + "Books(201)/title/$value");
		assertEquals("text/plain", value.headers().firstValue("Content-Type").orElse(null));
		assertEquals("Wuthering Heights", value.body());
	}

	@Test
	void arrayProperty() throws Exception {
		// toString gives compact JSON, so both the elements and their order are checked.
		assertEquals("[\"classic\",\"romance\"]", read("Books(201)/tags").get("value").toString());
	}

	@Test
	void mediaStream() throws Exception {
		HttpResponse<String> cover = get(CATALOG + "Books(201)/cover");
		assertEquals(200, cover.statusCode());
		assertEquals("image/png", cover.headers().firstValue("Content-Type").orElse(null));
		byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGM4oaEBAALUARkFUI+kAAAAAElFTkSuQmCC");
		// Both sides are made into strings with UTF-8, so they are equal only when the streamed
		// bytes match the expected image.
		assertEquals(new String(png, StandardCharsets.UTF_8), cover.body());
		// a book without a cover
		assertEquals(204, get(CATALOG + "Books(251)/cover").statusCode());
	}

	@Test
	void ifNoneMatchWithTheETagGivesNotModified() throws Exception {
		HttpResponse<String> response = get(CATALOG + "Books(201)", "If-None-Match", "W/\"2024-01-10T09:00:00Z\"");
		// A matching If-None-Match gives 304 with an empty body, while a different ETag, as on the
		// next line, gives the full entity with 200.
		assertEquals(304, response.statusCode());
		assertEquals("", response.body());
		assertEquals(200, get(CATALOG + "Books(201)", "If-None-Match", "W/\"2023-01-01T00:00:00Z\"").statusCode());
	}

	@Test
	void keyThatDoesNotExist() throws Exception {
		HttpResponse<String> response = get(CATALOG + "Books(999)");
		assertEquals(404, response.statusCode());
		JsonNode error = json(response).get("error");
		assertEquals("NOT_FOUND", error.get("code").asText());
		// The message names the entity set and the key that was looked up.
		assertEquals("Entity 'CatalogService.Books' with keys ID=999 does not exist", error.get("message").asText());
		// Book 201 exists but is not one of author 150's books, so reading it through that
		// navigation is 404 as well.
		assertEquals(404, get(CATALOG + "Authors(150)/books(201)").statusCode());
	}

	@Test
	void unknownPropertyInFilter() throws Exception {
		HttpResponse<String> response = get(CATALOG + "Books?$filter=foo%20eq%201");
		assertEquals(400, response.statusCode());
		JsonNode error = json(response).get("error");
		assertEquals("BAD_REQUEST", error.get("code").asText());
		// Only the quoted property name is checked, not the whole wording of the message.
		assertTrue(error.get("message").asText().contains("'foo'"), error.toString());
	}

	@Test
	void unsupportedOption() throws Exception {
		HttpResponse<String> response = get(CATALOG + "Books/$count?$apply=groupby((title))");
		// The $apply option is refused with 501 rather than ignored.
		assertEquals(501, response.statusCode());
		assertEquals("NOT_IMPLEMENTED", json(response).get("error").get("code").asText());
	}

	@Test
	void parameterizedEntityThroughSet() throws Exception {
		// the books priced at 12 or more: 207 (12.34), 251 (13.13), 252 (14.00)
		assertEquals(List.of("207", "251", "252"), column(read("BooksAbove(minPrice=12)/Set"), "ID"));
		// The count ignores $top=2: price descending gives 252 (Eleonora) then 251 (The Raven),
		// while all three rows are counted.
		JsonNode page = read("BooksAbove(minPrice=12)/Set?$select=title&$orderby=price desc&$top=2&$count=true");
		assertEquals(3, page.get("@count").asInt());
		assertEquals(List.of("Eleonora", "The Raven"), column(page, "title"));
		// No book costs 100 or more, so the view gives an empty collection, not an error.
		assertEquals(0, read("BooksAbove(minPrice=100)/Set").get("value").size());

		// the parameters alone address no rows
		HttpResponse<String> parametersOnly = get(CATALOG + "BooksAbove(minPrice=12)");
		// Only Set reaches the rows of the view, so the parameter segment alone is a bad request.
		assertEquals(400, parametersOnly.statusCode());
		assertEquals("Invalid parameters of the parameterized view", json(parametersOnly).get("error").get("message").asText());
	}

	@Test
	void complexProperty() throws Exception {
		// V4 flattens the structured element; the X4 flavour serves it as a complex property
		assertEquals(19.8, read("Books(201)/dimensions_height").get("value").asDouble());
		// The X4 service is called without read because its prefix differs from CATALOG.
		HttpResponse<String> response = get("/odata/x4/catalog/Books(201)/dimensions");
		assertEquals(200, response.statusCode(), response.body());
		JsonNode dimensions = json(response);
		assertTrue(dimensions.get("@context").asText().endsWith("$metadata#Books(201)/dimensions"));
		assertEquals(19.8, dimensions.get("height").asDouble());
		assertEquals(12.9, dimensions.get("width").asDouble());
		// The complex value's properties sit at the top level of the body and are not wrapped in
		// "value".
		assertFalse(dimensions.has("value"));
		// a property inside the complex property is read by its path
		assertEquals(12.9, json(get("/odata/x4/catalog/Books(201)/dimensions/width")).get("value").asDouble());
		// $value on a nested property gives the number as plain text.
		assertEquals("19.8", get("/odata/x4/catalog/Books(201)/dimensions/height/$value").body());
	}

}
