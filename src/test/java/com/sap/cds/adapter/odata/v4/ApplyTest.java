package com.sap.cds.adapter.odata.v4;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * $apply on the example host, with values computed from the example data: the books 201, 207,
 * 251, 252, 271 have the stocks 12, 11, 333, 555, 0, the prices 11.11, 12.34, 13.13, 14.0, 9.99
 * and the authors 101, 107, 150, 150, 107.
 */
class ApplyTest extends ExampleHostTestBase {

	private static final String BOOKS = "/odata/v4/catalog/Books";

	private static HttpResponse<String> request(String path, String query) throws Exception {
		// each option's value is encoded, the separators are kept
		StringBuilder uri = new StringBuilder(path).append('?');
		for (String option : query.split("&")) {
			String[] nameValue = option.split("=", 2);
			uri.append(uri.charAt(uri.length() - 1) == '?' ? "" : "&").append(nameValue[0]).append('=')
					.append(URLEncoder.encode(nameValue[1], StandardCharsets.UTF_8).replace("+", "%20"));
		}
		return get(uri.toString());
	}

	private static JsonNode apply(String query) throws Exception {
		return json(request(BOOKS, query));
	}

	/** The rows of the response, as JSON written with single quotes. */
	private static void assertRows(String expected, String query) throws Exception {
		assertEquals(MAPPER.readTree(expected.replace('\'', '"')), apply(query).get("value"));
	}

	/** The values of one property in the rows of the response. */
	private static List<String> column(JsonNode response, String name) {
		List<String> values = new ArrayList<>();
		response.get("value").forEach(row -> values.add(row.path(name).asText()));
		return values;
	}

	@Test
	void aggregate() throws Exception {
		assertRows("[{'total':911}]", "$apply=aggregate(stock with sum as total)");
	}

	@Test
	void filterThenGroupBy() throws Exception {
		assertRows("[{'author_ID':107,'s':11},{'author_ID':150,'s':888}]",
				"$apply=filter(price gt 12)/groupby((author_ID),aggregate(stock with sum as s))");
	}

	@Test
	void filterByAggregateAfterGroupBy() throws Exception {
		// sums 12, 11, 888
		assertRows("[{'author_ID':150}]", "$apply=groupby((author_ID))/filter(aggregate(stock with sum) gt 20)");
		// a filter before the groupby also holds for the values the groups are tested on: 271 (stock
		// 0) no longer counts for 107
		assertRows("[{'author_ID':101},{'author_ID':107},{'author_ID':150}]",
				"$apply=filter(stock gt 0)/groupby((author_ID))/filter(aggregate(stock with min) gt 10)");
	}

	@Test
	void orderTopAndSkip() throws Exception {
		assertEquals(List.of("251", "201"), column(apply("$apply=orderby(stock desc)/skip(1)/top(2)"), "ID"));
		assertRows("[{'author_ID':150,'s':888},{'author_ID':101,'s':12}]",
				"$apply=groupby((author_ID),aggregate(stock with sum as s))/orderby(s desc)/top(2)");
	}

	@Test
	void search() throws Exception {
		// Brontë is named in the descriptions of 201, 207 and 271
		assertRows("[{'author_ID':101,'avg':11.11},{'author_ID':107,'avg':11.165}]",
				"$apply=search(Brontë)/groupby((author_ID),aggregate(price with average as avg))");
	}

	@Test
	void concat() throws Exception {
		assertRows("[{'s':911},{'author_ID':101},{'author_ID':107},{'author_ID':150}]",
				"$apply=concat(aggregate(stock with sum as s),groupby((author_ID)))");
		HttpResponse<String> rejected = request(BOOKS, "$apply=concat(identity,identity)&$count=true");
		assertEquals(400, rejected.statusCode());
		assertEquals("The system query option '$count' is not supported with concat",
				json(rejected).at("/error/message").asText());
	}

	@Test
	void systemQueryOptionsBesideApply() throws Exception {
		JsonNode response = apply("$apply=groupby((author_ID),aggregate(stock with sum as s))"
				+ "&$filter=s gt 11&$orderby=s desc&$count=true");
		assertEquals(2, response.get("@count").asInt());
		assertEquals(List.of("888", "12"), column(response, "s"));
		// the three books of lowest stock (271, 207, 201), then ordered by price
		assertEquals(List.of("207", "201", "271"),
				column(apply("$apply=orderby(stock)/top(3)&$orderby=price desc"), "ID"));
	}

	@Test
	void identity() throws Exception {
		assertEquals(List.of("201", "207", "251", "252", "271"), column(apply("$apply=identity"), "ID"));
		assertEquals(List.of("251", "252"), column(apply("$apply=identity/filter(stock gt 100)"), "ID"));
	}

	@Test
	void topLevels() throws Exception {
		// Olingo 5.0.0 parses HierarchyNodes only as a path with a key
		String topLevels = "$apply=com.sap.vocabularies.Hierarchy.v1.TopLevels(HierarchyNodes=$root/Categories(1),"
				+ "HierarchyQualifier='Q',NodeProperty='ID',";
		String categories = "/odata/v4/admin/Categories";
		assertEquals(List.of("1", "2"), column(json(request(categories, topLevels + "Levels=1)")), "ID"));
		assertEquals(List.of("1", "10", "11", "12", "2", "20"),
				column(json(request(categories, topLevels + "Levels=2)")), "ID"));
		assertEquals(List.of("1", "10", "11", "12", "2"), column(json(request(categories,
				topLevels + "Levels=1,ExpandLevels='[{\"NodeID\":1,\"Levels\":1}]')")), "ID"));
	}

}
