package com.sap.cds.adapter.odata.v4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Server-driven paging on a host whose settings give a default page size of 2 and a maximum of 3,
 * less than the 5 example books; its copy of the example model annotates Authors with
 * {@code @cds.query.limit: 1}.
 */
class PagingTest extends ExampleHostTestBase {

	private static Path dir;

	@BeforeAll
	static void startHost() throws Exception {
		dir = Files.createTempDirectory("example");
		FileUtils.copyDirectory(new File("stubs/example"), dir.toFile());
		ObjectNode csn = (ObjectNode) MAPPER.readTree(dir.resolve("csn.json").toFile());
		((ObjectNode) csn.get("definitions").get("CatalogService.Authors")).put("@cds.query.limit", 1);
		MAPPER.writeValue(dir.resolve("csn.json").toFile(), csn);
		System.setProperty("example.dir", dir.toString());
		System.setProperty("cds.query.limit.default", "2");
		System.setProperty("cds.query.limit.max", "3");
		try {
			ExampleHostTestBase.startHost();
		} finally {
			System.clearProperty("example.dir");
			System.clearProperty("cds.query.limit.default");
			System.clearProperty("cds.query.limit.max");
		}
	}

	@AfterAll
	static void stopHost() throws Exception {
		try {
			ExampleHostTestBase.stopHost();
		} finally {
			FileUtils.deleteDirectory(dir.toFile());
		}
	}

	/** Follows @nextLink from the path to the end; returns the book IDs of each page. */
	private static List<List<String>> pages(String path) throws Exception {
		List<List<String>> pages = new ArrayList<>();
		while (path != null) {
			HttpResponse<String> response = get(path);
			assertEquals(200, response.statusCode(), response.body());
			JsonNode page = json(response);
			List<String> ids = new ArrayList<>();
			page.get("value").forEach(row -> ids.add(row.get("ID").asText()));
			pages.add(ids);
			URI next = page.has("@nextLink") ? URI.create(page.get("@nextLink").asText()) : null;
			assertTrue(next == null || next.getRawQuery().contains("$select=ID"), String.valueOf(next));
			path = next == null ? null : next.getRawPath() + "?" + next.getRawQuery();
		}
		return pages;
	}

	@Test
	void nextLinkFollowedToTheEnd() throws Exception {
		assertEquals(List.of(List.of("201", "207"), List.of("251", "252"), List.of("271")),
				pages("/odata/v4/catalog/Books?$select=ID"));
	}

	@Test
	void topAboveTheMaximumAndSkipToken() throws Exception {
		// $top beyond the maximum page size is served in pages of the maximum
		assertEquals(List.of(List.of("201", "207", "251"), List.of("252")),
				pages("/odata/v4/catalog/Books?$select=ID&$top=4"));
		// the skip token counts the rows after $skip already delivered, within $top
		assertEquals(List.of(List.of("252", "271")), pages("/odata/v4/catalog/Books?$select=ID&$skip=1&$top=4&$skiptoken=2"));
		HttpResponse<String> bad = get("/odata/v4/catalog/Books?$skiptoken=x");
		assertEquals(400, bad.statusCode());
		assertEquals("BAD_REQUEST", json(bad).get("error").get("code").asText());
	}

	@Test
	void entityAnnotationBeforeSettings() throws Exception {
		JsonNode page = json(get("/odata/v4/catalog/Authors?$select=ID"));
		assertEquals(1, page.get("value").size());
		assertTrue(page.get("@nextLink").asText().endsWith("/Authors?$select=ID&$skiptoken=1"));
	}

}
