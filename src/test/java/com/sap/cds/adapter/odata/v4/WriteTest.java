/*
 * Checks the write side of the adapter: each test sends POST, PATCH, PUT or DELETE through the
 * base class's send, with optional header name and value pairs, and then reads the row back with
 * get to confirm what was stored. The requests cover deep inserts, navigation links and binds,
 * drafts, property-level writes, ETag preconditions and upserts. They change the shared seed rows;
 * for example Books(201) is deleted and author 150 is renamed, so some assertions only hold for
 * the rows each test touches.
 */
package com.sap.cds.adapter.odata.v4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** Creates, updates, replaces and deletes through the catalog service of the example host. */
class WriteTest extends ExampleHostTestBase {

	/**
	 * Path prefix shared by all requests of this class.
	 */
	private static final String CATALOG = "/odata/v4/catalog/";

	/**
	 * Gives null when the header is absent, so callers that chain endsWith fail with an exception
	 * instead of an assertion.
	 */
	private static String header(HttpResponse<String> response, String name) {
		return response.headers().firstValue(name).orElse(null);
	}

	@Test
	void postCreatesTheRowAndMinimalReturnGives204() throws Exception {
		HttpResponse<String> created = send("POST", CATALOG + "Authors", "{\"ID\":300,\"name\":\"Anne Brontë\"}");
		assertEquals(201, created.statusCode());
		assertTrue(header(created, "Location").endsWith(CATALOG + "Authors(300)"));
		// The entity-id header carries the same URL as Location.
		assertEquals(header(created, "Location"), header(created, "OData-EntityID"));
		assertEquals("Anne Brontë", json(created).get("name").asText());
		// The created body equals a fresh read, so anything the server filled in is already in the
		// response.
		assertEquals(json(get(CATALOG + "Authors(300)")), json(created));

		HttpResponse<String> minimal = send("POST", CATALOG + "Authors", "{\"ID\":301,\"name\":\"Branwell\"}",
				"Prefer", "return=minimal");
		assertEquals(204, minimal.statusCode());
		assertEquals("", minimal.body());
		assertTrue(header(minimal, "Location").endsWith(CATALOG + "Authors(301)"));
		assertEquals("Branwell", json(get(CATALOG + "Authors(301)")).get("name").asText());
	}

	@Test
	void deepPostCreatesTheCompositionItems() throws Exception {
		HttpResponse<String> created = send("POST", CATALOG + "Orders",
				"{\"ID\":3,\"buyer\":\"carol@example.com\",\"items\":[{\"ID\":10,\"book_ID\":201,\"quantity\":4},{\"ID\":11,\"quantity\":1}]}");
		assertEquals(201, created.statusCode());
		JsonNode items = json(get(CATALOG + "Orders(3)?$expand=items($orderby=ID)")).get("items");
		assertEquals(2, items.size());
		// parent_ID is filled from the order's key 3 by the composition, not by the payload.
		assertEquals(3, items.get(0).get("parent_ID").asInt());
		assertEquals(201, items.get(0).get("book_ID").asInt());
		assertEquals(4, items.get(0).get("quantity").asInt());
		// The item can also be read through its own entity set.
		assertEquals(3, json(get(CATALOG + "OrderItems(11)")).get("parent_ID").asInt());
	}

	@Test
	void postOnToManyNavigationLinksToTheParent() throws Exception {
		HttpResponse<String> created = send("POST", CATALOG + "Authors(107)/books", "{\"ID\":700,\"title\":\"Shirley\"}");
		assertEquals(201, created.statusCode());
		// The book is linked to author 107 through the navigation, though the body has no
		// author_ID.
		assertEquals(107, json(created).get("author_ID").asInt());
		JsonNode books = json(get(CATALOG + "Authors(107)/books?$select=ID&$orderby=ID")).get("value");
		// List.toString writes "[207, 271, 700]", so the spaces are removed before the compact
		// form is compared.
		assertEquals("[207,271,700]", books.findValuesAsText("ID").toString().replace(" ", ""));

		// the parent must exist
		HttpResponse<String> missing = send("POST", CATALOG + "Authors(999)/books", "{\"ID\":701,\"title\":\"Villette\"}");
		// Posting under a missing parent gives the same not-found error as reading that parent.
		assertEquals(404, missing.statusCode());
		assertEquals("Entity 'CatalogService.Authors' with keys ID=999 does not exist",
				json(missing).get("error").get("message").asText());
	}

	@Test
	void bindLinksAToOneAssociation() throws Exception {
		// the 4.0 form, as an OData 4.0 client sends it
		HttpResponse<String> created = send("POST", CATALOG + "Books",
				"{\"ID\":500,\"title\":\"Agnes Grey\",\"author@odata.bind\":\"Authors(107)\"}", "OData-Version", "4.0");
		assertEquals(201, created.statusCode());
		// The bind value "Authors(107)" is turned into the foreign key 107.
		assertEquals(107, json(created).get("author_ID").asInt());
		assertEquals("Charlotte Brontë", json(get(CATALOG + "Books(500)?$expand=author")).get("author").get("name").asText());

		// the short 4.01 form, on an update
		HttpResponse<String> patched = send("PATCH", CATALOG + "Books(500)", "{\"author@bind\":\"Authors(101)\"}", "If-Match", "*");
		assertEquals(200, patched.statusCode());
		// The short "@bind" form relinks the book from 107 to 101.
		assertEquals(101, json(patched).get("author_ID").asInt());
	}

	@Test
	void postToDraftEnabledEntityCreatesADraft() throws Exception {
		// No ID is sent; the server generates one, which is read back for the key below.
		HttpResponse<String> created = send("POST", CATALOG + "Notes", "{\"text\":\"Order more Poe\"}");
		assertEquals(201, created.statusCode());
		JsonNode draft = json(created);
		assertFalse(draft.get("IsActiveEntity").asBoolean());
		String id = draft.get("ID").asText();
		// A draft has a two-part key, so its URL names both ID and IsActiveEntity.
		assertTrue(header(created, "Location").endsWith("Notes(ID=" + id + ",IsActiveEntity=false)"));
		assertEquals("Order more Poe", json(get(CATALOG + "Notes(ID=" + id + ",IsActiveEntity=false)")).get("text").asText());

		// IsActiveEntity in the body decides
		HttpResponse<String> active = send("POST", CATALOG + "Notes", "{\"text\":\"Done\",\"IsActiveEntity\":true}");
		assertTrue(json(active).get("IsActiveEntity").asBoolean());
	}

	@Test
	void patchChangesOnlyTheGivenElements() throws Exception {
		// Books need a precondition (see etagIsRequiredAndChecked), and "*" matches any current
		// version.
		HttpResponse<String> patched = send("PATCH", CATALOG + "Books(251)", "{\"stock\":1}", "If-Match", "*");
		assertEquals(200, patched.statusCode());
		JsonNode book = json(get(CATALOG + "Books(251)"));
		assertEquals(1, book.get("stock").asInt());
		assertEquals("The Raven", book.get("title").asText());
		// price and author_ID keep their seeded values because PATCH only writes stock.
		assertEquals(13.13, book.get("price").asDouble());
		assertEquals(150, book.get("author_ID").asInt());
	}

	@Test
	void putReplacesTheEntity() throws Exception {
		// The body names only ID and title, so every other element is replaced by null.
		HttpResponse<String> put = send("PUT", CATALOG + "Books(252)", "{\"ID\":252,\"title\":\"Eleonora (revised)\"}", "If-Match", "*");
		assertEquals(200, put.statusCode());
		JsonNode book = json(get(CATALOG + "Books(252)"));
		assertEquals("Eleonora (revised)", book.get("title").asText());
		assertTrue(book.get("descr").isNull());
		assertTrue(book.get("stock").isNull());
		assertTrue(book.get("dimensions_height").isNull());
		// the foreign key is kept, the managed timestamp is set anew
		assertEquals(150, book.get("author_ID").asInt());
		assertFalse(book.get("modifiedAt").isNull());
		// The seeded timestamp of this book must have been overwritten by the PUT.
		assertNotEquals("2024-02-02T12:00:00Z", book.get("modifiedAt").asText());
	}

	@Test
	void putToAPropertyAndItsValueSetsIt() throws Exception {
		// A single property is written with a JSON body that wraps the new value in "value".
		HttpResponse<String> property = send("PUT", CATALOG + "Authors(150)/name", "{\"value\":\"E. A. Poe\"}");
		assertEquals(200, property.statusCode());
		assertEquals("E. A. Poe", json(get(CATALOG + "Authors(150)")).get("name").asText());

		// The $value form takes the raw text, so the content type is text/plain.
		HttpResponse<String> value = send("PUT", CATALOG + "Authors(150)/name/$value", "Poe", "Content-Type", "text/plain");
		assertEquals(200, value.statusCode());
		assertEquals("Poe", json(get(CATALOG + "Authors(150)")).get("name").asText());

		// a property cannot create its entity
		assertEquals(404, send("PUT", CATALOG + "Authors(404)/name", "{\"value\":\"Nobody\"}").statusCode());
		// The failed PUT left no row behind.
		assertEquals(404, get(CATALOG + "Authors(404)").statusCode());
	}

	@Test
	void deleteOfAPropertySetsItToNull() throws Exception {
		// A null body sends the DELETE with no payload; on a property it clears that element to
		// null.
		assertEquals(204, send("DELETE", CATALOG + "Orders(1)/buyer", null).statusCode());
		JsonNode order = json(get(CATALOG + "Orders(1)"));
		assertTrue(order.get("buyer").isNull());
		// Only buyer is cleared and the order itself remains.
		assertEquals(1, order.get("ID").asInt());
	}

	@Test
	void deleteRemovesTheRowAndItsCompositionItems() throws Exception {
		assertEquals(204, send("DELETE", CATALOG + "Orders(2)", null).statusCode());
		assertEquals(404, get(CATALOG + "Orders(2)").statusCode());
		// Item 3 belonged to order 2, so deleting the order deleted it through the composition.
		assertEquals(404, get(CATALOG + "OrderItems(3)").statusCode());
		// A second delete of the same key finds nothing and gives 404.
		assertEquals(404, send("DELETE", CATALOG + "Orders(2)", null).statusCode());
	}

	@Test
	void etagIsRequiredAndChecked() throws Exception {
		String path = CATALOG + "Books(271)";
		String body = "{\"stock\":2}";
		String original = "W/\"2024-03-05T08:15:00Z\"";
		HttpResponse<String> without = send("PATCH", path, body);
		// A write to Books without If-Match is refused with 428 before anything is changed.
		assertEquals(428, without.statusCode());
		assertEquals("PRECONDITION_REQUIRED", json(without).get("error").get("code").asText());
		// A stale ETag gives 412, and the next line shows stock still at its seeded 0.
		assertEquals(412, send("PATCH", path, body, "If-Match", "W/\"2020-01-01T00:00:00Z\"").statusCode());
		assertEquals(0, json(get(path)).get("stock").asInt());

		HttpResponse<String> current = send("PATCH", path, body, "If-Match", original);
		assertEquals(200, current.statusCode());
		// A successful write gives a new ETag in the header, and the same value is in the body as
		// @etag.
		String etag = header(current, "ETag");
		assertNotEquals(original, etag);
		assertEquals(etag, json(current).get("@etag").asText());
		assertEquals(2, json(current).get("stock").asInt());

		HttpResponse<String> star = send("PATCH", path, "{\"stock\":3}", "If-Match", "*");
		assertEquals(200, star.statusCode());
		// A write made with "*" still moves the ETag on.
		assertNotEquals(etag, header(star, "ETag"));
		// the ETag of before the last write is stale now
		assertEquals(412, send("PATCH", path, body, "If-Match", etag).statusCode());
		// The 412 before this left the stock at 3 from the "*" write.
		assertEquals(3, json(get(path)).get("stock").asInt());
	}

	@Test
	void deleteChecksTheEtag() throws Exception {
		String path = CATALOG + "Books(201)";
		// DELETE follows the same rules as PATCH: no precondition is 428, and a wrong If-Match or
		// If-None-Match "*" on an existing row is 412.
		assertEquals(428, send("DELETE", path, null).statusCode());
		assertEquals(412, send("DELETE", path, null, "If-Match", "W/\"2020-01-01T00:00:00Z\"").statusCode());
		assertEquals(412, send("DELETE", path, null, "If-None-Match", "*").statusCode());
		// Only the row's current ETag lets the delete through.
		assertEquals(204, send("DELETE", path, null, "If-Match", "W/\"2024-01-10T09:00:00Z\"").statusCode());
		assertEquals(404, get(path).statusCode());
	}

	@Test
	void wrongTypeGives400AndWritesNothing() throws Exception {
		// A value of the wrong type rejects the whole request, so book 600 is never created.
		HttpResponse<String> post = send("POST", CATALOG + "Books", "{\"ID\":600,\"title\":\"Lenore\",\"stock\":\"many\"}");
		assertEquals(400, post.statusCode());
		assertEquals("Invalid payload: Invalid value for property 'stock'.", json(post).get("error").get("message").asText());
		assertEquals(404, get(CATALOG + "Books(600)").statusCode());

		// The valid title change is dropped along with the bad stock value, so the write is all or
		// nothing.
		HttpResponse<String> patch = send("PATCH", CATALOG + "Books(207)", "{\"title\":\"Jane\",\"stock\":\"many\"}", "If-Match", "*");
		assertEquals(400, patch.statusCode());
		assertEquals("Jane Eyre", json(get(CATALOG + "Books(207)")).get("title").asText());
	}

	@Test
	void patchUpsertsAndHonoursStarPreconditions() throws Exception {
		// PATCH of a missing entity creates it
		HttpResponse<String> upsert = send("PATCH", CATALOG + "Authors(400)", "{\"name\":\"Ann Radcliffe\"}");
		// With no precondition, PATCH of a missing key creates the row and answers 201.
		assertEquals(201, upsert.statusCode());
		assertEquals("Ann Radcliffe", json(get(CATALOG + "Authors(400)")).get("name").asText());
		// If-Match: * needs an existing entity, If-None-Match: * a missing one
		assertEquals(412, send("PATCH", CATALOG + "Authors(401)", "{\"name\":\"X\"}", "If-Match", "*").statusCode());
		assertEquals(404, get(CATALOG + "Authors(401)").statusCode());
		// If-None-Match "*" fails on an existing row and leaves its name unchanged.
		assertEquals(412, send("PUT", CATALOG + "Authors(101)", "{\"name\":\"X\"}", "If-None-Match", "*").statusCode());
		assertEquals("Emily Brontë", json(get(CATALOG + "Authors(101)")).get("name").asText());
		// On a missing key the same header lets PUT create the row.
		assertEquals(201, send("PUT", CATALOG + "Authors(402)", "{\"name\":\"Y\"}", "If-None-Match", "*").statusCode());

		// POST to a collection property appends
		HttpResponse<String> tags = send("POST", CATALOG + "Books(207)/tags", "{\"value\":[\"gothic\"]}", "If-Match", "*");
		assertEquals(200, tags.statusCode());
		assertEquals("[\"classic\",\"gothic\"]", json(get(CATALOG + "Books(207)/tags")).get("value").toString());
	}

}
