package com.sap.cds.adapter.odata.v4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainer;
import org.apache.olingo.commons.api.edm.provider.CsdlNavigationPropertyBinding;
import org.apache.olingo.server.api.OData;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sap.cds.adapter.odata.v4.metadata.cds.CdsServiceEdmProvider;
import com.sap.cds.adapter.odata.v4.utils.EdmUtils;
import com.sap.cds.adapter.odata.v4.utils.mapper.EdmxFlavourMapper;
import com.sap.cds.adapter.odata.v4.utils.mapper.EdmxFlavourMapper.EdmxFlavour;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;

/** The adapter's own readers of the CDS model, on the example model. */
class ModelReadersTest {

	private static CdsModel model;
	private static CdsEntity books;

	@BeforeAll
	static void readModel() throws Exception {
		try (InputStream csn = Files.newInputStream(Path.of("stubs/example/csn.json"))) {
			model = CdsModelReader.read(csn);
		}
		books = model.getEntity("CatalogService.Books");
	}

	@Test
	void v4MapperRenamesElements() {
		EdmxFlavourMapper toCsn = EdmxFlavourMapper.create(EdmxFlavour.V4, true);
		EdmxFlavourMapper toEdmx = EdmxFlavourMapper.create(EdmxFlavour.V4, false);
		assertEquals("author.ID", toCsn.remap("author_ID", books));
		assertEquals("dimensions.height", toCsn.remap("dimensions_height", books));
		assertEquals("title", toCsn.remap("title", books));
		assertEquals("author_ID", toEdmx.remap("author.ID", books));
		assertEquals("dimensions_width", toEdmx.remap("dimensions.width", books));
		// X4 keeps the names
		assertEquals("dimensions_height", EdmxFlavourMapper.create(EdmxFlavour.X4, true).remap("dimensions_height", books));

		assertEquals(List.of("ID", "parent", "parent_ID", "book", "book_ID", "quantity"), toEdmx
				.createMappings(model.getEntity("CatalogService.OrderItems")).map(m -> m.getEdmxName()).distinct().toList());
	}

	@Test
	void v4MapperRemapsData() {
		Map<String, Object> row = new HashMap<>(Map.of("ID", 201, "author_ID", 101, "dimensions_height", 19.8));
		EdmxFlavourMapper.create(EdmxFlavour.V4, true).remap(row, books);
		assertEquals(Map.of("ID", 201, "author", Map.of("ID", 101), "dimensions", Map.of("height", 19.8)), row);

		EdmxFlavourMapper toEdmx = EdmxFlavourMapper.create(EdmxFlavour.V4, false);
		// a not expanded association that holds only its keys is left out
		toEdmx.remap(List.of(row), books, path -> false);
		assertEquals(Map.of("ID", 201, "author_ID", 101, "dimensions_height", 19.8), row);

		// an expanded association keeps its values next to the foreign key, also when nested
		Map<String, Object> book = new HashMap<>(Map.of("ID", 201, "author", new HashMap<>(Map.of("ID", 101))));
		Map<String, Object> author = new HashMap<>(Map.of("ID", 101, "books", List.of(book)));
		toEdmx.remap(List.of(author), model.getEntity("CatalogService.Authors"), path -> path.equals("books.author"));
		assertEquals(Map.of("ID", 201, "author_ID", 101, "author", Map.of("ID", 101)), book);
	}

	@Test
	void entityContainerOfCatalogService() throws Exception {
		CsdlEntityContainer container = new CdsServiceEdmProvider(model.getService("CatalogService"), EdmxFlavour.V4)
				.getEntityContainer();
		assertEquals(List.of("Books", "Authors", "Orders", "OrderItems", "Notes"),
				container.getEntitySets().stream().map(s -> s.getName()).toList());
		assertEquals(Map.of("parent", "Orders", "book", "Books"), container.getEntitySet("OrderItems")
				.getNavigationPropertyBindings().stream().collect(Collectors.toMap(CsdlNavigationPropertyBinding::getPath,
						CsdlNavigationPropertyBinding::getTarget)));
		assertSame(container.getEntitySet("Books"), container.getEntitySet("Books"));
		assertNull(container.getEntitySet("Nope"));

		assertEquals(List.of("submitOrder", "restock", "resetStock"),
				container.getActionImports().stream().map(a -> a.getName()).toList());
		assertEquals("Orders", container.getActionImport("submitOrder").getEntitySet());
		assertEquals("CatalogService.submitOrder", container.getActionImport("submitOrder").getAction());
		assertNull(container.getActionImport("resetStock").getEntitySet());
		assertTrue(container.getActionImports("nope").isEmpty());
		assertEquals(List.of("CatalogService.countBooks", "CatalogService.booksByAuthor"),
				container.getFunctionImports().stream().map(f -> f.getFunction()).toList());
	}

	@Test
	void edmUtilsFindsTheModelOfTheEdm() {
		CdsRequestGlobals globals = new CdsRequestGlobals(null, model, new AtomicBoolean(), EdmxFlavour.V4);
		OData odata = OData.newInstance();
		globals.setServiceMetadata(odata.createServiceMetadata(
				new CdsServiceEdmProvider(model.getService("CatalogService"), EdmxFlavour.V4), List.of()));
		Edm edm = globals.getServiceMetadata().getEdm();
		EdmUtils utils = new EdmUtils(globals);

		assertSame(books, utils.findStructuredType(edm.getEntityType(new FullQualifiedName("CatalogService.Books"))));
		assertSame(model.getStructuredType("shop.Dimensions"),
				utils.findStructuredType(edm.getComplexType(new FullQualifiedName("shop.Dimensions"))));
		assertEquals("Books", utils.getEdmBindingTarget(edm.getEntityType(new FullQualifiedName("CatalogService.Books"))).getName());

		CdsEntity authors = model.getEntity("CatalogService.Authors");
		// the items of a returned array
		assertSame(books, utils.getCdsOperationReturnType(authors.getFunction("topBooks")));
		assertEquals("cds.Integer", utils.getCdsOperationParameters(books.getAction("addStock")).get("amount").getQualifiedName());
		assertNull(utils.getCdsOperationReturnType(model.getService("CatalogService").actions()
				.filter(a -> a.getName().equals("resetStock")).findFirst().orElseThrow()));
	}

}
