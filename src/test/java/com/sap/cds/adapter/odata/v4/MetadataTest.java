/*
 * Starts the shared host with the index page switched on, then checks what the adapter serves
 * about its services. This covers the entity-set lists of the service documents, localized EDMX
 * $metadata with its ETag and If-None-Match handling, and CSDL JSON generated from the model. It
 * also covers the shape given to a parameterized entity, structured types kept on the X4 endpoint,
 * the JSON error for an unknown service, and the HTML index pages. All requests only read, so the
 * tests do not depend on each other's order.
 */
package com.sap.cds.adapter.odata.v4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.fasterxml.jackson.databind.JsonNode;

/** Service documents, $metadata, the "not found" answer and the index pages, through the host. */
class MetadataTest extends ExampleHostTestBase {

	/**
	 * The property is set before the host starts and cleared once the class is done.
	 */
	private static final String INDEX_PAGE = "cds.odataV4.indexPage.enabled";

	/** Runs before the base class starts the host, which reads the "cds.*" system properties. */
	@RegisterExtension
	static final BeforeAllCallback ENABLE_INDEX_PAGE = context -> System.setProperty(INDEX_PAGE, "true");

	@AfterAll
	static void clearIndexPage() {
		// System properties are JVM-wide, so leaving this set would switch the index page on for
		// hosts that later test classes start.
		System.clearProperty(INDEX_PAGE);
	}

	@Test
	void serviceDocuments() throws Exception {
		JsonNode catalog = json(get("/odata/v4/catalog/"));
		// The context URL points at the same service's $metadata.
		assertTrue(catalog.get("@odata.context").asText().endsWith("/odata/v4/catalog/$metadata"));
		// The comparison is by list, so the order of the entity sets in the service document
		// matters too.
		assertEquals(List.of("Books", "Authors", "Orders", "OrderItems", "Notes", "BooksAbove"), names(catalog.get("value")));

		JsonNode admin = json(get("/odata/x4/admin/"));
		assertEquals(List.of("Books", "Authors", "Categories"), names(admin.get("value")));
	}

	@Test
	void edmxMetadataIsLocalizedWithETag() throws Exception {
		HttpResponse<String> english = get("/odata/v4/admin/$metadata");
		assertEquals(200, english.statusCode());
		assertTrue(english.body().contains("<Annotation Term=\"Common.Label\" String=\"Books\"/>"));
		// The English document's ETag is kept for the conditional requests below.
		String englishETag = english.headers().firstValue("ETag").orElseThrow();

		HttpResponse<String> german = get("/odata/v4/admin/$metadata", "Accept-Language", "de");
		assertTrue(german.body().contains("<Annotation Term=\"Common.Label\" String=\"Bücher\"/>"));
		assertTrue(german.body().contains("String=\"Kategorien von Büchern, jede mit ihrer übergeordneten Kategorie\""));
		String germanETag = german.headers().firstValue("ETag").orElseThrow();
		// Each language is a different document, so the ETags must differ.
		assertNotEquals(englishETag, germanETag);

		HttpResponse<String> sapLanguage = get("/odata/v4/admin/$metadata?sap-language=de");
		assertTrue(sapLanguage.body().contains("String=\"Titel\""));
		// The sap-language query parameter selects the same German document as Accept-Language,
		// which the equal ETag shows.
		assertEquals(germanETag, sapLanguage.headers().firstValue("ETag").orElseThrow());

		HttpResponse<String> notModified = get("/odata/v4/admin/$metadata", "If-None-Match", englishETag);
		// A matching If-None-Match gives 304 with an empty body.
		assertEquals(304, notModified.statusCode());
		assertEquals("", notModified.body());
		// the German document is another one than the ETag names
		assertEquals(200, get("/odata/v4/admin/$metadata", "If-None-Match", germanETag).statusCode());
	}

	@Test
	void generatedMetadataDeclaresTheModel() throws Exception {
		HttpResponse<String> response = get("/odata/v4/catalog/$metadata?$format=json");
		// Unlike the admin EDMX, this metadata is generated from the model and carries no ETag.
		assertFalse(response.headers().firstValue("ETag").isPresent());
		JsonNode schema = json(response).get("CatalogService");

		JsonNode books = schema.get("Books");
		assertEquals("[\"ID\"]", books.get("$Key").toString());
		// The association is also exposed as a flattened foreign key, author_ID, typed Edm.Int32,
		// and the association names books as its partner.
		assertEquals("Edm.Int32", books.get("author_ID").get("$Type").asText());
		assertEquals("Edm.Stream", books.get("cover").get("$Type").asText());
		assertEquals("books", books.get("author").get("$Partner").asText());
		assertTrue(schema.get("Authors").get("books").get("$Collection").asBoolean());
		// Notes has a two-part key.
		assertEquals("[\"ID\",\"IsActiveEntity\"]", schema.get("Notes").get("$Key").toString());

		// In CSDL JSON an operation is an array of overloads. The binding parameter of the first
		// overload is typed by the Books entity type.
		JsonNode addStock = schema.get("addStock").get(0);
		assertTrue(addStock.get("$IsBound").asBoolean());
		assertEquals("CatalogService.Books", addStock.get("$Parameter").get(0).get("$Type").asText());
		assertEquals("CatalogService.Books", schema.get("booksByAuthor").get(0).get("$ReturnType").get("$Type").asText());

		JsonNode container = schema.get("EntityContainer");
		assertEquals("Authors", container.get("Books").get("$NavigationPropertyBinding").get("author").asText());
		// The action import submitOrder declares Orders as the entity set of its result, and
		// countBooks is exposed as a function import.
		assertEquals("CatalogService.Orders", container.get("submitOrder").get("$EntitySet").asText());
		assertEquals("CatalogService.countBooks", container.get("countBooks").get("$Function").asText());
	}

	@Test
	void parameterizedEntityHasParametersAndSetTypes() throws Exception {
		JsonNode schema = json(get("/odata/v4/catalog/$metadata?$format=json")).get("CatalogService");
		JsonNode parameters = schema.get("BooksAboveParameters");
		// The parameterized entity becomes a parameters type keyed by minPrice. Its Set navigation
		// is a collection of BooksAboveType, which links back through Parameters. No plain
		// BooksAbove type exists.
		assertEquals("[\"minPrice\"]", parameters.get("$Key").toString());
		assertEquals("Edm.Decimal", parameters.get("minPrice").get("$Type").asText());
		assertEquals("CatalogService.BooksAboveType", parameters.get("Set").get("$Type").asText());
		assertTrue(parameters.get("Set").get("$Collection").asBoolean());
		assertEquals("CatalogService.BooksAboveParameters", schema.get("BooksAboveType").get("Parameters").get("$Type").asText());
		assertFalse(schema.has("BooksAbove"));

		JsonNode set = schema.get("EntityContainer").get("BooksAbove");
		assertEquals("CatalogService.BooksAboveParameters", set.get("$Type").asText());
		// The container's BooksAbove set is typed by the parameters type, so navigation bindings
		// of the rows are prefixed with "Set/".
		assertEquals("Authors", set.get("$NavigationPropertyBinding").get("Set/author").asText());
		assertEquals("BooksAbove", set.get("$NavigationPropertyBinding").get("Set/Parameters").asText());
	}

	@Test
	void x4MetadataKeepsStructures() throws Exception {
		JsonNode metadata = json(get("/odata/x4/catalog/$metadata?$format=json"));
		// X4 keeps the structured element dimensions as a complex type declared in the shop
		// namespace.
		assertEquals("shop.Dimensions", metadata.get("CatalogService").get("Books").get("dimensions").get("$Type").asText());
		assertEquals("ComplexType", metadata.get("shop").get("Dimensions").get("$Kind").asText());
		// the EDMX file serves the X4 endpoint too
		assertTrue(get("/odata/x4/admin/$metadata", "Accept-Language", "de").body().contains("Bücher"));

		JsonNode book = json(get("/odata/x4/catalog/Books(201)?$select=ID,dimensions"));
		// The structured element is returned as a nested object.
		assertEquals(19.8, book.get("dimensions").get("height").asDouble());
	}

	@Test
	void unknownServiceIsAnODataNotFound() throws Exception {
		HttpResponse<String> response = get("/odata/v4/nope/Books");
		assertEquals(404, response.statusCode());
		assertTrue(response.headers().firstValue("Content-Type").orElseThrow().startsWith("application/json"));
		// The message quotes the path after the endpoint prefix, here 'nope/Books'.
		assertEquals("No service is served at path 'nope/Books'", json(response).get("error").get("message").asText());
	}

	@Test
	void indexPages() throws Exception {
		String index = get("/odata/v4/index").body();
		// The index under /odata/v4 links each service's $metadata and its entity sets.
		assertTrue(index.contains("<a href=\"/odata/v4/admin/$metadata\">$metadata</a>"));
		assertTrue(index.contains("<a href=\"/odata/v4/catalog/Notes\">Notes</a>"));

		String page = get("/").body();
		// The root page is split at the X4 heading, so each link is checked within its own
		// section.
		int x4 = page.indexOf("<h2>OData X4 endpoints</h2>");
		assertTrue(page.indexOf("<h2>OData V4 endpoints</h2>") < x4);
		assertTrue(page.substring(0, x4).contains("<a href=\"/odata/v4/catalog/OrderItems\">"));
		assertTrue(page.substring(x4).contains("<a href=\"/odata/x4/admin/Categories\">"));
		assertTrue(page.substring(x4).contains("<a href=\"/odata/x4/catalog/Books\">"));
	}

	private static List<String> names(JsonNode values) {
		List<String> names = new ArrayList<>();
		// Collects the name of each entry, in document order.
		values.forEach(v -> names.add(v.get("name").asText()));
		return names;
	}

}
