/*
 * Builds OData $batch bodies as multipart text and posts them to the catalog service's $batch
 * endpoint. The multipart answer is read with two rough scanners: one collects the HTTP status
 * lines, the other parses each body line that begins with a brace as JSON. One test sends a read
 * plus a change set whose second request addresses the first one's result by Content-ID. The other
 * asks the server to continue on error and checks that failing change sets leave none of their
 * writes.
 */
package com.sap.cds.adapter.odata.v4;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** $batch on CatalogService: single requests and change sets that land or are rolled back as one. */
class BatchTest extends ExampleHostTestBase {

	private static final String CATALOG = "/odata/v4/catalog/";

	/** One request of a batch or change set; the body is JSON or null. */
	private static String request(String contentId, String method, String url, String body) {
		// Lines end in CRLF, as multipart and HTTP need. The empty line after the part headers
		// starts the embedded request. A Content-ID is written only when given, so that change-set
		// members can be referred to as $1 and so on.
		return "Content-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n"
				+ (contentId == null ? "" : "Content-ID: " + contentId + "\r\n") + "\r\n"
				+ method + " " + url + " HTTP/1.1\r\n"
				+ (body == null ? "Accept: application/json\r\n\r\n" : "Content-Type: application/json\r\n\r\n" + body) + "\r\n";
	}

	private static String changeSet(String boundary, String... requests) {
		// The nested multipart has its own boundary. Each part already ends in CRLF, so every
		// delimiter starts on a fresh line, and the closing one ends in two dashes.
		return "Content-Type: multipart/mixed; boundary=" + boundary + "\r\n\r\n--" + boundary + "\r\n"
				+ String.join("--" + boundary + "\r\n", requests) + "--" + boundary + "--\r\n";
	}

	private static HttpResponse<String> batch(String[] headers, String... parts) throws Exception {
		String body = "--batch\r\n" + String.join("--batch\r\n", parts) + "--batch--\r\n";
		// The outer boundary is fixed to "batch", so its Content-Type pair goes in front of the
		// caller's name/value pairs. Because that header is present, send adds no JSON content
		// type.
		String[] all = new String[headers.length + 2];
		all[0] = "Content-Type";
		all[1] = "multipart/mixed; boundary=batch";
		System.arraycopy(headers, 0, all, 2, headers.length);
		return send("POST", CATALOG + "$batch", body, all);
	}

	/** The status codes of the responses in the batch response, in order. */
	private static List<Integer> statuses(HttpResponse<String> response) {
		List<Integer> statuses = new ArrayList<>();
		// The outer response's own status is not in its body, so each match is one inner response,
		// in the order written.
		Matcher m = Pattern.compile("HTTP/1.1 (\\d{3})").matcher(response.body());
		while (m.find()) {
			statuses.add(Integer.valueOf(m.group(1)));
		}
		return statuses;
	}

	/** The JSON bodies in the batch response, in order. */
	private static List<JsonNode> bodies(HttpResponse<String> response) throws Exception {
		List<JsonNode> bodies = new ArrayList<>();
		for (String line : response.body().split("\r\n")) {
			// This only works while each JSON body is written on a single line that starts with a
			// brace.
			if (line.startsWith("{")) {
				bodies.add(MAPPER.readTree(line));
			}
		}
		return bodies;
	}

	@Test
	void getAndChangeSetWithReferenceLand() throws Exception {
		HttpResponse<String> response = batch(new String[0],
				request(null, "GET", "Books(201)?$select=title", null),
				changeSet("cs1",
						request("1", "POST", "Authors", "{\"ID\":300,\"name\":\"Mary Shelley\"}"),
						request("2", "POST", "$1/books", "{\"ID\":301,\"title\":\"Frankenstein\",\"stock\":5}")));
		assertEquals(200, response.statusCode());
		// The read answers 200 and each create answers 201.
		assertEquals(List.of(200, 201, 201), statuses(response));
		List<JsonNode> bodies = bodies(response);
		assertEquals("Wuthering Heights", bodies.get(0).get("title").asText());
		assertEquals("Mary Shelley", bodies.get(1).get("name").asText());
		// The book posted to $1/books takes the new author's key as its foreign key.
		assertEquals(300, bodies.get(2).get("author_ID").asInt());

		// The author is read again outside the batch to see that the change set was committed.
		JsonNode books = json(get(CATALOG + "Authors(300)?$expand=books")).get("books");
		assertEquals(1, books.size());
		assertEquals("Frankenstein", books.get(0).get("title").asText());
	}

	@Test
	void failingChangeSetsAreRolledBack() throws Exception {
		// the second write fails in the service (author 101 exists) in the first change set, and
		// before it reaches the service (no such entity set) in the second
		HttpResponse<String> response = batch(new String[] { "Prefer", "odata.continue-on-error" },
				changeSet("cs1",
						request("1", "POST", "Authors", "{\"ID\":400,\"name\":\"Bram Stoker\"}"),
						request("2", "POST", "Authors", "{\"ID\":101,\"name\":\"Twice\"}")),
				changeSet("cs2",
						request("3", "POST", "Authors", "{\"ID\":401,\"name\":\"Mary Shelley\"}"),
						request("4", "POST", "Nothing", "{\"ID\":1}")),
				request(null, "GET", "Authors(101)", null));
		// A failed change set answers with one response for all of its requests, so five requests
		// give three statuses.
		assertEquals(List.of(400, 404, 200), statuses(response));
		assertEquals("odata.continue-on-error", response.headers().firstValue("Preference-Applied").orElse(null));
		// The two error bodies come first, so the read's body is the third.
		assertEquals("Emily Brontë", bodies(response).get(2).get("name").asText());

		// The first create in each change set succeeded alone but was rolled back with the failing
		// request.
		assertEquals(404, get(CATALOG + "Authors(400)").statusCode());
		assertEquals(404, get(CATALOG + "Authors(401)").statusCode());
	}

}
