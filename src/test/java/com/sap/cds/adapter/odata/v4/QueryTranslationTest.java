package com.sap.cds.adapter.odata.v4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.core.uri.parser.Parser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.adapter.odata.v4.metadata.cds.CdsServiceEdmProvider;
import com.sap.cds.adapter.odata.v4.query.SystemQueryLoader;
import com.sap.cds.adapter.odata.v4.utils.mapper.EdmxFlavourMapper;
import com.sap.cds.adapter.odata.v4.utils.mapper.EdmxFlavourMapper.EdmxFlavour;
import com.sap.cds.ql.Select;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.utils.CdsErrorStatuses;

/**
 * URLs parsed by Olingo against the EDM generated from the example's CatalogService, translated by
 * SystemQueryLoader as CdsProcessor calls it, checked on the statement's JSON.
 */
class QueryTranslationTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static CdsModel model;
	private static Edm edm;

	@BeforeAll
	static void readModel() throws Exception {
		try (InputStream csn = new FileInputStream("stubs/example/csn.json")) {
			model = CdsModelReader.read(csn);
		}
		OData odata = OData.newInstance();
		edm = odata.createServiceMetadata(new CdsServiceEdmProvider(model.getService("CatalogService"), EdmxFlavour.V4),
				List.of()).getEdm();
	}

	private static JsonNode translate(String path, String query) throws Exception {
		UriInfo uriInfo = new Parser(edm, OData.newInstance()).parseUri(path, query, null,
				"http://localhost/odata/v4/catalog/");
		CdsEntity entity = model.getEntity("CatalogService." + path);
		SystemQueryLoader loader = SystemQueryLoader.create(EdmxFlavourMapper.create(EdmxFlavour.V4, true),
				EdmxFlavour.V4, new CdsProperties(), false);
		List<Select<?>> selects = loader.updateSelectQuery(Select.from(entity.getQualifiedName()), uriInfo, entity);
		selects.forEach(s -> loader.updateSelectColumns(s, uriInfo, entity));
		return MAPPER.readTree(selects.get(0).toJson()).get("SELECT");
	}

	/** JSON written with single quotes. */
	private static JsonNode json(String singleQuoted) throws Exception {
		return MAPPER.readTree(singleQuoted.replace('\'', '"'));
	}

	private static JsonNode where(String path, String filter) throws Exception {
		return translate(path, "$filter=" + filter).get("where");
	}

	private static ServiceException failure(String path, String query) {
		return assertThrows(ServiceException.class, () -> translate(path, query));
	}

	@Test
	void systemQueryOptionsBecomeTheStatement() throws Exception {
		assertEquals(json("{'from':{'ref':['CatalogService.Books']},"
				+ "'columns':[{'ref':['ID']},{'ref':['title']},{'ref':['modifiedAt']},"
				+ "{'ref':['author'],'expand':[{'ref':['ID']},{'ref':['name']}]}],"
				+ "'where':[{'ref':['price']},'>',{'val':10},'and',{'func':'contains','args':[{'ref':['title']},{'val':'a'}]}],"
				+ "'search':[{'val':'foo'}],'orderBy':[{'ref':['price'],'sort':'desc'}],'count':true}"),
				translate("Books", "$filter=price gt 10 and contains(title,'a')&$select=title&$expand=author($select=name)"
						+ "&$orderby=price desc&$count=true&$search=foo"));
	}

	@Test
	void expandOptionsGoOnTheExpand() throws Exception {
		assertEquals(json("[{'ref':['ID']},{'ref':['name']},{'ref':[{'id':'books','where':[{'ref':['stock']},'>',{'val':10}]}],"
				+ "'expand':[{'ref':['ID']},{'ref':['title']},{'ref':['modifiedAt']}],'orderBy':[{'ref':['title'],'sort':'asc'}],"
				+ "'limit':{'rows':{'val':1},'offset':{'val':1}},'count':true}]"),
				translate("Authors", "$expand=books($filter=stock gt 10;$orderby=title;$top=1;$skip=1;$count=true;$select=title)")
						.get("columns"));
		assertEquals(CdsErrorStatuses.INVALID_EXPAND_STAR, failure("Books", "$expand=*,author").getErrorStatus());
		assertEquals(CdsErrorStatuses.INLINE_COUNT_ON_TO_ONE_ASSOC,
				failure("Books", "$expand=author($count=true)").getErrorStatus());
	}

	@Test
	void searchExpressionKeepsItsConnectives() throws Exception {
		assertEquals(json("[{'val':'foo'},'or',{'xpr':[{'val':'bar'},'and',{'xpr':['not',{'xpr':[{'val':'baz'}]}]}]}]"),
				translate("Books", "$search=foo OR (bar AND NOT baz)").get("search"));
	}

	@Test
	void operatorsAndLiterals() throws Exception {
		assertEquals(json("[{'xpr':['not',{'xpr':[{'ref':['stock']},'<=',{'val':5},'or',{'ref':['stock']},'>=',{'val':500}]}]},"
				+ "'and',{'xpr':[{'ref':['price']},'-',{'val':1}]},'<',{'val':12},"
				+ "'and',{'xpr':[{'ref':['ID']},'in',{'list':[{'val':201},{'val':207}]}]},"
				+ "'and',{'ref':['title']},'is not',{'val':null},"
				+ "'and',{'xpr':[{'xpr':[{'xpr':[{'ref':['stock']},'+',{'val':1}]},'*',{'val':2}]},'/',{'val':3}]},'is',{'val':8},"
				+ "'and',{'ref':['modifiedAt']},'<',{'val':'2024-02-01T00:00:00Z'},'and',{'ref':['descr']},'is',{'val':'it\\u0027s'}]"),
				where("Books", "not (stock le 5 or stock ge 500) and price sub 1 lt 12 and ID in (201,207)"
						+ " and title ne null and (stock add 1) mul 2 div 3 eq 8 and modifiedAt lt 2024-02-01T00:00:00Z"
						+ " and descr eq 'it''s'"));
	}

	@Test
	void functions() throws Exception {
		assertEquals(json("[{'func':'tolower','args':[{'ref':['title']}]},'is',{'val':'x'},"
				+ "'and',{'func':'length','args':[{'func':'trim','args':[{'ref':['title']}]}]},'>',{'val':3},"
				+ "'and',{'func':'substring','args':[{'ref':['title']},{'val':1},{'val':2}]},'is',{'val':'ut'},"
				+ "'and',{'func':'indexof','args':[{'ref':['title']},{'val':'e'}]},'is',{'val':1},"
				+ "'and',{'func':'concat','args':[{'ref':['title']},{'val':'!'}]},'is',{'val':'a!'},"
				+ "'and',{'func':'startswith','args':[{'ref':['title']},{'val':'W'}]},"
				+ "'and',{'func':'year','args':[{'ref':['modifiedAt']}]},'is',{'val':2024},"
				+ "'and',{'func':'round','args':[{'ref':['price']}]},'is',{'val':11}]"),
				where("Books", "tolower(title) eq 'x' and length(trim(title)) gt 3 and substring(title,1,2) eq 'ut'"
						+ " and indexof(title,'e') eq 1 and concat(title,'!') eq 'a!' and startswith(title,'W')"
						+ " and year(modifiedAt) eq 2024 and round(price) eq 11"));
	}

	@Test
	void lambdasAndPaths() throws Exception {
		assertEquals(json("[{'xpr':['exists',{'ref':[{'id':'books','where':[{'ref':['stock']},'>',{'val':100}]}]}]},"
				+ "'and',{'xpr':['not','exists',{'ref':[{'id':'books','where':['not',{'ref':['price']},'<',{'val':20}]}]}]},"
				+ "'and',{'xpr':['exists',{'ref':['books']}]}]"),
				where("Authors", "books/any(b:b/stock gt 100) and books/all(b:b/price lt 20) and books/any()"));
		assertEquals(json("[{'ref':['author','name']},'is',{'val':'Edgar Allan Poe'},'and',{'ref':['dimensions','height']},'>',{'val':19}]"),
				where("Books", "author/name eq 'Edgar Allan Poe' and dimensions_height gt 19"));
	}

	@Test
	void unsupportedOperatorsAndMethods() {
		assertEquals(CdsErrorStatuses.UNSUPPORTED_OPERATOR, failure("Books", "$filter=stock mod 2 eq 0").getErrorStatus());
		assertEquals(CdsErrorStatuses.UNSUPPORTED_METHOD,
				failure("Books", "$filter=fractionalseconds(modifiedAt) eq 0").getErrorStatus());
	}

}
