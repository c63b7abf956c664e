/*
 * Calls CatalogService's actions and functions over HTTP on one shared host and checks status
 * codes, result shapes, the info-message header and the OData error bodies. Several tests change
 * book stock. So each test compares against values it reads itself, and the test that zeroes all
 * stock is ordered last. Tests without @Order run before it.
 */
package com.sap.cds.adapter.odata.v4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.fasterxml.jackson.databind.JsonNode;

/** Actions and functions of CatalogService, run by the example's handlers. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OperationTest extends ExampleHostTestBase {

	private static final String CATALOG = "/odata/v4/catalog/";

	/**
	 * Reads one book's current stock by its key.
	 */
	private static int stock(int book) throws Exception {
		return json(get(CATALOG + "Books(" + book + ")")).get("stock").asInt();
	}

	private static List<Integer> stocks() throws Exception {
		List<Integer> stocks = new ArrayList<>();
		// Ordered by ID, so that the positions can be compared with the books that restock
		// returns.
		json(get(CATALOG + "Books?$select=stock&$orderby=ID")).get("value").forEach(b -> stocks.add(b.get("stock").asInt()));
		return stocks;
	}

	@Test
	void unboundActionReturnsEntity() throws Exception {
		// Read first, so the decrease is checked relative to the current stock, whatever earlier
		// tests did.
		int before = stock(252);
		// the returned order lacks its items, so it is read again by its key with the $expand
		HttpResponse<String> response = send("POST", CATALOG + "submitOrder?$select=ID,buyer&$expand=items($select=quantity)",
				"{\"book\":252,\"quantity\":2}");
		assertEquals(200, response.statusCode());
		JsonNode order = json(response);
		assertEquals(3, order.get("ID").asInt()); // the example has orders 1 and 2
		assertEquals(2, order.get("items").get(0).get("quantity").asInt());
		// For example, a stock of 555 becomes 553 after ordering 2.
		assertEquals(before - 2, stock(252));
	}

	@Test
	@Order(Integer.MAX_VALUE) // last: it empties the stock the other tests read
	void unboundActionsReturnCollectionAndNothing() throws Exception {
		List<Integer> before = stocks();
		JsonNode books = json(send("POST", CATALOG + "restock", "{\"amount\":5}")).get("value");
		// Index-wise comparison expects restock to return every book, in ID order, each raised by
		// the amount.
		assertEquals(before.size(), books.size());
		for (int i = 0; i < books.size(); i++) {
			assertEquals(before.get(i) + 5, books.get(i).get("stock").asInt());
		}

		HttpResponse<String> reset = send("POST", CATALOG + "resetStock", "{}");
		// An action with no result answers 204 with an empty body.
		assertEquals(204, reset.statusCode());
		assertEquals("", reset.body());
		assertTrue(stocks().stream().allMatch(s -> s == 0));
	}

	@Test
	void boundActionsReturnPrimitiveAndComplexWithInfoMessage() throws Exception {
		JsonNode book = json(get(CATALOG + "Books(201)"));
		// The ETag from the read is sent as If-Match below.
		String etag = book.get("@etag").asText();
		int stock = book.get("stock").asInt();

		// Books have an ETag, so bound actions need a matching If-Match
		assertEquals(428, send("POST", CATALOG + "Books(201)/CatalogService.addStock", "{\"amount\":3}").statusCode());
		// A non-matching ETag is refused with 412.
		assertEquals(412, send("POST", CATALOG + "Books(201)/CatalogService.addStock", "{\"amount\":3}", "If-Match", "W/\"other\"").statusCode());
		// Neither refused call changed the stock.
		assertEquals(stock, stock(201));

		HttpResponse<String> added = send("POST", CATALOG + "Books(201)/CatalogService.addStock", "{\"amount\":3}", "If-Match", etag);
		assertEquals(200, added.statusCode());
		// A primitive result is wrapped as the "value" property.
		assertEquals(stock + 3, json(added).get("value").asInt());
		assertEquals(stock + 3, stock(201));
		// The sap-messages header holds a JSON array. Its first entry is an info message with
		// numeric severity 2, whose target addresses stock through the binding parameter "in".
		JsonNode message = MAPPER.readTree(added.headers().firstValue("sap-messages").orElseThrow()).get(0);
		assertEquals("Added 3 to the stock of 'Wuthering Heights', which is now " + (stock + 3), message.get("message").asText());
		assertEquals(2, message.get("numericSeverity").asInt());
		assertEquals("in/stock", message.get("target").asText());

		// "*" matches any ETag.
		JsonNode dimensions = json(send("POST", CATALOG + "Books(201)/CatalogService.measure", "{}", "If-Match", "*"));
		// The values are compared as BigDecimal, where scale counts, so 19.8 and 19.80 would
		// differ.
		assertEquals(new BigDecimal("19.8"), dimensions.get("height").decimalValue());
		assertEquals(new BigDecimal("12.9"), dimensions.get("width").decimalValue());
	}

	@Test
	void unboundFunctionsWithPathParametersAndAliases() throws Exception {
		// The expected count comes from the current stocks, so stock changes made by other tests
		// do not matter.
		long atLeast12 = stocks().stream().filter(s -> s >= 12).count();
		assertEquals(atLeast12, json(get(CATALOG + "countBooks(minStock=12)")).get("value").asLong());
		// The parameter is given as an alias, @m, whose value is in the query string.
		assertEquals(atLeast12, json(get(CATALOG + "countBooks(minStock=@m)?@m=12")).get("value").asLong());

		JsonNode books = json(get(CATALOG + "booksByAuthor(author=107)?$select=title&$orderby=ID")).get("value");
		// Author 107 has two books, ordered here by ID.
		assertEquals(2, books.size());
		assertEquals("Jane Eyre", books.get(0).get("title").asText());
		assertEquals("The Professor", books.get(1).get("title").asText());
	}

	@Test
	void boundFunctionsReturnPrimitiveAndCollection() throws Exception {
		// 11.11 * 1.19 = 13.2209
		assertEquals(new BigDecimal("13.22"), json(get(CATALOG + "Books(201)/CatalogService.priceWithTax(rate=0.19)", "If-Match", "*"))
				.get("value").decimalValue());

		// of Poe's books, Eleonora (555) has more in stock than The Raven (333)
		JsonNode top = json(get(CATALOG + "Authors(150)/CatalogService.topBooks(count=1)")).get("value");
		assertEquals(1, top.size());
		// With count=1, only the book with the most stock comes back.
		assertEquals(252, top.get(0).get("ID").asInt());
		assertEquals("Eleonora", top.get(0).get("title").asText());
	}

	@Test
	void errorsGiveStatusAndODataError() throws Exception {
		// Read first, for the error message and to show that the refused order took no stock.
		int stock = stock(201);
		HttpResponse<String> tooMany = send("POST", CATALOG + "submitOrder", "{\"book\":201,\"quantity\":1000}");
		assertEquals(400, tooMany.statusCode());
		JsonNode error = json(tooMany).get("error");
		// Status 400 is reported with the code BAD_REQUEST, and the target names the action
		// parameter that caused it.
		assertEquals("BAD_REQUEST", error.get("code").asText());
		assertEquals("Only " + stock + " copies of 'Wuthering Heights' are in stock, 1000 were ordered", error.get("message").asText());
		assertEquals("quantity", error.get("target").asText());
		assertEquals(stock, stock(201));

		HttpResponse<String> unknown = send("POST", CATALOG + "noSuchAction", "{}");
		assertEquals(404, unknown.statusCode());
		// An operation the service lacks gives 404 with the code NOT_FOUND.
		assertEquals("NOT_FOUND", json(unknown).get("error").get("code").asText());

		// an action is not a function: Olingo's 405 keeps its status
		HttpResponse<String> asFunction = get(CATALOG + "submitOrder");
		// A GET on an action is refused with 405.
		assertEquals(405, asFunction.statusCode());
		assertEquals("METHOD_NOT_ALLOWED", json(asFunction).get("error").get("code").asText());
	}

}
