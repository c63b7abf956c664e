/*
 * Turns the OData V4 system query options that Olingo parsed into CDS QL Select statements. The
 * entry point is updateSelectQuery. Without $apply it replaces the columns with the entity's
 * elements and adds order, filter, search and count to the one statement. With $apply, the
 * ApplyHandler splits the request into one or more statements. Each one gets a row type derived
 * from its transformations, the same options, and narrowed columns; then its transformations are
 * either turned into a plain select or kept. Column handling always runs in the same order: unfold
 * stars into values, reduce them to the $select names, then merge the $expand items in, replacing
 * columns that have the same reference.
 */
package com.sap.cds.adapter.odata.v4.query;

import com.sap.cds.adapter.odata.v4.query.apply.ApplyHandler;
import com.sap.cds.adapter.odata.v4.query.apply.OrderByConverter;
import com.sap.cds.adapter.odata.v4.query.apply.SearchConverter;
import com.sap.cds.adapter.odata.v4.utils.ETagHelper;
import com.sap.cds.adapter.odata.v4.utils.ElementUtils;
import com.sap.cds.adapter.odata.v4.utils.mapper.EdmxFlavourMapper;
import com.sap.cds.impl.builder.model.PassThroughSearchPredicate;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStar;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.transformation.CqnHierarchyTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.model.StreamUtils;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CqnStatementUtils;
import com.sap.cds.util.transformations.TransformationToSelect;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceNavigation;
import org.apache.olingo.server.api.uri.queryoption.ApplyOption;
import org.apache.olingo.server.api.uri.queryoption.ExpandItem;
import org.apache.olingo.server.api.uri.queryoption.ExpandOption;
import org.apache.olingo.server.api.uri.queryoption.SearchOption;
import org.apache.olingo.server.api.uri.queryoption.SelectItem;
import org.apache.olingo.server.api.uri.queryoption.SelectOption;
import org.apache.olingo.server.api.uri.queryoption.SystemQueryOption;
import org.apache.olingo.server.api.uri.queryoption.SystemQueryOptionKind;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemQueryLoader {

	private static final Logger logger = LoggerFactory.getLogger(SystemQueryLoader.class);

	/**
	 * Search mode names, compared case-insensitively with the configured OData V4 search mode in
	 * addSystemQueryOptions.
	 */
	private static final String SEARCH_ODATA_LENIENT = "odata-lenient";
	private static final String SEARCH_PASS_THROUGH = "pass-through";

	private final EdmxFlavourMapper elementMapper;
	private final EdmxFlavourMapper.EdmxFlavour flavour;
	/**
	 * When true, transformations stay on the statement and only order and limit are folded in;
	 * hierarchy transformations get the same treatment regardless of this flag.
	 */
	private final boolean preserveTransformations;
	private final CdsProperties cdsProperties;

	private SystemQueryLoader(EdmxFlavourMapper elementMapper, EdmxFlavourMapper.EdmxFlavour flavour,
			CdsProperties cdsProperties, boolean preserveTransformations) {
		this.elementMapper = elementMapper;
		this.flavour = flavour;
		this.preserveTransformations = preserveTransformations;
		this.cdsProperties = cdsProperties;
	}

	public static SystemQueryLoader create(EdmxFlavourMapper elementMapper, EdmxFlavourMapper.EdmxFlavour flavour,
			CdsProperties cdsProperties) {
		return new SystemQueryLoader(elementMapper, flavour, cdsProperties, false);
	}

	public static SystemQueryLoader create(EdmxFlavourMapper elementMapper, EdmxFlavourMapper.EdmxFlavour flavour,
			CdsProperties cdsProperties, boolean preserveTransformations) {
		return new SystemQueryLoader(elementMapper, flavour, cdsProperties, preserveTransformations);
	}

	/**
	 * Returns a single-element list when there is no $apply. In that branch $select and $expand
	 * are not applied here, so callers such as updateSelect must call updateSelectColumns
	 * afterwards.
	 */
	public List<Select<?>> updateSelectQuery(Select<?> select, UriInfo uriInfo, CdsEntity entity) {
		ApplyOption apply = uriInfo.getApplyOption();
		List<Select<?>> selects;
		if (apply == null) {
			// GET method without $apply
			select.columns(unfold(entity, CqnStar.star()));
			addSystemQueryOptions(select, uriInfo, entity);
			selects = List.of(select);
		} else {
			// GET method with $apply
			ApplyHandler applyHandler = ApplyHandler.create(apply, new ExpressionParser(entity, elementMapper));

			if (applyHandler.hasConcat()) {
				// With a concat in $apply, any option other than $apply and $format raises an
				// error before any statement is built.
				rejectOtherSystemQueryOptions(uriInfo);
			}
			List<Select<?>> unfolded = applyHandler.transform(select);
			selects = new ArrayList<>(unfolded.size());
			for (Select<?> s : unfolded) {
				// The row type starts as the entity and is mapped by each transformation in turn,
				// so the columns and the $select check use the shape the last transformation
				// produces.
				CdsStructuredType rowType = entity;
				boolean hasHierarchyTrafo = false;
				for (CqnTransformation t : s.transformations()) {
					rowType = t.rowType(rowType);
					hasHierarchyTrafo |= isHierarchyTrafo(t);
				}

				// Columns are reset to the row type's elements first, so the $select reduction
				// below has explicit values to filter instead of a star.
				s.columns(unfold(rowType, CqnStar.star()));
				// apply all system query options
				addSystemQueryOptions(s, uriInfo, entity);
				updateSelectColumns(s, uriInfo, rowType);

				TransformationToSelect transformer = new TransformationToSelect(s);
				if (preserveTransformations || hasHierarchyTrafo) {
					transformer.applyOrderAndLimit();
				} else {
					transformer.applyTransformations();
				}
				selects.add(transformer.get());
			}
		}

		return selects;
	}

	private boolean isHierarchyTrafo(CqnTransformation t) {
		return t instanceof CqnHierarchyTransformation;
	}

	private void rejectOtherSystemQueryOptions(UriInfo uriInfo) {
		// Only the first disallowed option kind found is reported in the error.
		uriInfo.getSystemQueryOptions().stream().map(SystemQueryOption::getKind)
				// $format is allowed too
				.filter(k -> k != SystemQueryOptionKind.APPLY && k != SystemQueryOptionKind.FORMAT).findAny()
				.ifPresent(k -> {
					throw new ErrorStatusException(CdsErrorStatuses.UNSUPPORTED_CONCAT_SYSTEMQUERY, k.toString());
				});
	}

	/**
	 * Each call builds a fresh ExpressionParser bound to the given entity, used by both $orderby
	 * and $filter.
	 */
	private void addSystemQueryOptions(Select<?> select, UriInfo uriInfo, CdsEntity entity) {
		ExpressionParser expressionParser = new ExpressionParser(entity, elementMapper);

		if (uriInfo.getOrderByOption() != null) {
			List<CqnSortSpecification> sortSpecs = OrderByConverter.toSortSpecs(uriInfo.getOrderByOption(),
					expressionParser);
			select.orderBy(sortSpecs);
		}
		if (uriInfo.getFilterOption() != null) {
			select.where(expressionParser.parseFilter(uriInfo.getFilterOption().getExpression()));
		}
		SearchOption searchOption = uriInfo.getSearchOption();
		if (searchOption != null) {
			// The branch is chosen in this order. Pass-through always sends the raw text.
			// Otherwise a parsed search expression is converted. When Olingo produced no
			// expression, odata-lenient falls back to the raw text and any other mode fails. For
			// example, mode "ODATA-LENIENT" with an unparsable string ends in pass-through.
			String searchMode = cdsProperties.getOdataV4().getSearchMode();
			if (SEARCH_PASS_THROUGH.equalsIgnoreCase(searchMode)) {
				select.search(new PassThroughSearchPredicate(uriInfo.getSearchOption().getText()));
			} else if (searchOption.getSearchExpression() != null) {
				CqnPredicate searchPredicate = SearchConverter.convertSearchOption(uriInfo.getSearchOption());
				select.search(searchPredicate);
			} else if (SEARCH_ODATA_LENIENT.equalsIgnoreCase(searchMode)) {
				logger.debug("Failed to parse search string, fall back to pass-through search");
				String searchString = searchOption.getText();
				select.search(new PassThroughSearchPredicate(searchString));
			} else {
				throw new ErrorStatusException(CdsErrorStatuses.SEARCH_PARSING_FAILED);
			}
		}
		// Inline count is requested only for $count=true, not merely when the option is present.
		if (uriInfo.getCountOption() != null && uriInfo.getCountOption().getValue()) {
			select.inlineCount();
		}
	}

	/**
	 * $select runs before $expand because reduce drops expand items (unfold yields nothing for
	 * them); the expand merge then adds them back.
	 */
	public void updateSelectColumns(Select<?> select, UriInfo uriInfo, CdsStructuredType entity) {
		if (uriInfo.getSelectOption() != null) {
			Stream<CqnSelectListValue> items = select.items().stream().flatMap(sli -> unfold(entity, sli));
			select.columns(reduce(items, getSelectColumns(uriInfo.getSelectOption(), entity)));
		}
		if (uriInfo.getExpandOption() != null) {
			select.columns(merge(select.items(), getExpandColumns(uriInfo.getExpandOption(), entity)));
		}
	}

	/**
	 * Only the first statement from updateSelectQuery is used, and columns are then updated
	 * against the entity.
	 */
	public Select<?> updateSelect(Select<?> select, UriInfo uriInfo, CdsEntity entity) {
		select = updateSelectQuery(select, uriInfo, entity).get(0);
		updateSelectColumns(select, uriInfo, entity);
		return select;
	}

	/**
	 * Keys and the ETag element are always kept so the result stays addressable. A star replaces
	 * the set with every recursive element name and stops the loop. The HashSet removes
	 * duplicates, so the order of the returned names is not defined.
	 */
	private List<String> getSelectColumns(SelectOption selectOption, CdsStructuredType entity) {
		Set<String> items = new HashSet<>();
		entity.keyElements().map(key -> key.getName()).forEach(items::add);

		String etagElement = ETagHelper.getETagElementName(entity);
		if (etagElement != null) {
			items.add(etagElement);
		}

		for (SelectItem selectItem : selectOption.getSelectItems()) {
			if (selectItem.isStar()) {
				items.clear();
				ElementUtils.recursiveElements(entity).keySet().forEach(items::add);
				break;
			}
			// ignore all-names
			if (selectItem.getResourcePath() != null) {
				String element = elementMapper.remap(firstSegment(selectItem), entity);
				items.add(element);
				// When the selected element has a core media type element, that element is
				// selected too.
				String mediaTypeElement = StreamUtils
						.getCoreMediaTypeElement(entity.findElement(element).orElse(null));
				if (!StringUtils.isEmpty(mediaTypeElement)) {
					items.add(mediaTypeElement);
				}
			}
		}
		return new ArrayList<>(items);
	}

	/**
	 * Only one-segment paths are accepted; a path with two or more segments raises
	 * SELECT_PARSING_FAILED.
	 */
	private String firstSegment(SelectItem selectItem) {
		final List<UriResource> uriResourceParts = selectItem.getResourcePath().getUriResourceParts();
		if (uriResourceParts.size() > 1) {
			throw new ErrorStatusException(CdsErrorStatuses.SELECT_PARSING_FAILED);
		}
		return uriResourceParts.get(0).getSegmentValue();
	}

	private List<CqnSelectListItem> getExpandColumns(ExpandOption expandOption, CdsStructuredType entity) {
		List<CqnSelectListItem> expands = new ArrayList<>();

		List<ExpandItem> expandItems = expandOption.getExpandItems();
		// A star expands every association, but only when it is the sole item; a star mixed with
		// other items fails in the loop below.
		if (expandItems.size() == 1 && expandItems.get(0).isStar()) {
			entity.associations().map(a -> CQL.to(a.getName()).expand()).forEach(expands::add);
			return expands;
		}

		for (ExpandItem expandItem : expandItems) {
			// no unknown expand* expansion ($expand=*($expand=itemCompanion))
			if (expandItem.isStar()) {
				throw new ErrorStatusException(CdsErrorStatuses.INVALID_EXPAND_STAR);
			}
			for (UriResource uriResource : expandItem.getResourcePath().getUriResourceParts()) {
				// Path parts that are not navigations are skipped and add no expand.
				if (uriResource instanceof UriResourceNavigation) {
					String associationName = elementMapper.remap(uriResource.getSegmentValue(), entity);
					// The filter is set on this aliased type before expand is built from it, so
					// the expand carries that filter.
					StructuredType<?> type = ElementUtils.aliasedTo(associationName);

					CdsEntity navigationEntity = (CdsEntity) entity.getTargetOf(associationName);
					ExpressionParser expressionParser = new ExpressionParser(navigationEntity, elementMapper);

					// By default the expand reads all non-association elements of the target;
					// nested $select and $expand then narrow or extend this list.
					List<CqnSelectListItem> items = navigationEntity.nonAssociationElements()
							.map(e -> CQL.get(e.getName())).collect(Collectors.toList());

					if (expandItem.getSelectOption() != null) {
						Stream<CqnSelectListValue> slvs = items.stream()
								.flatMap(sli -> unfold(navigationEntity, sli));
						items = reduce(slvs,
								getSelectColumns(expandItem.getSelectOption(), navigationEntity));
					}
					if (expandItem.getFilterOption() != null) {
						type.filter(expressionParser.parseFilter(expandItem.getFilterOption().getExpression()));
					}
					if (expandItem.getExpandOption() != null) {
						items = merge(items, getExpandColumns(expandItem.getExpandOption(), navigationEntity));
					}
					Expand<?> expand = type.expand(items);
					if (expandItem.getOrderByOption() != null) {
						List<CqnSortSpecification> sortSpecs = OrderByConverter
								.toSortSpecs(expandItem.getOrderByOption(), expressionParser);
						expand.orderBy(sortSpecs);
					}
					// Integer.MAX_VALUE stands for no top, so a limit is set only if one option
					// was given; for example $top=5 alone gives limit(5, 0) and $skip=10 alone
					// gives limit(MAX_VALUE, 10).
					int top = Integer.MAX_VALUE;
					int skip = 0;
					if (expandItem.getTopOption() != null) {
						top = expandItem.getTopOption().getValue();
					}
					if (expandItem.getSkipOption() != null) {
						skip = expandItem.getSkipOption().getValue();
					}
					if (top < Integer.MAX_VALUE || skip > 0) {
						expand.limit(top, skip);
					}

					applyInlineCount(entity, expandItem, associationName, expand);
					expands.add(expand);
				}
			}
		}
		return expands;
	}

	/**
	 * A count path such as items/$count sets limit 0 plus inline count, so only the count is
	 * returned. An explicit $count adds the count only when true. Either form fails on a to-one
	 * association.
	 */
	private static void applyInlineCount(CdsStructuredType entity, ExpandItem expandItem, String associationName,
			Expand<?> expand) {
		if (expandItem.hasCountPath() || expandItem.getCountOption() != null) {
			if (CdsModelUtils.isSingleValued(entity.getAssociation(associationName).getType())) {
				throw new ErrorStatusException(CdsErrorStatuses.INLINE_COUNT_ON_TO_ONE_ASSOC, associationName);
			}
			if (expandItem.hasCountPath()) {
				expand.limit(0).inlineCount();
			} else {
				if (expandItem.getCountOption() != null && expandItem.getCountOption().getValue()) {
					expand.inlineCount();
				}
			}
		}
	}

	/**
	 * A value is kept when its display name equals an allowed name or is the dotted prefix of one;
	 * for example allowed "address.street" keeps the value named "address".
	 */
	private static List<CqnSelectListItem> reduce(Stream<CqnSelectListValue> slvs,
			List<String> allowedColumns) {
		return slvs.filter(slv -> allowedColumns.stream()
				.anyMatch(c -> c.equals(slv.displayName()) || c.startsWith(slv.displayName() + "."))).collect(Collectors.toList());
	}

	/**
	 * Each new item removes the first existing column with a matching reference and is then
	 * appended, so replaced columns move to the end. The input list is returned unchanged when
	 * there is nothing to add.
	 */
	private static List<CqnSelectListItem> merge(List<CqnSelectListItem> columns,
			List<CqnSelectListItem> additionalColumns) {
		if (additionalColumns.isEmpty()) {
			return columns;
		}
		final List<CqnSelectListItem> items = new ArrayList<>(columns);
		for (CqnSelectListItem newItem : additionalColumns) {
			List<? extends Segment> newSegments = getSegments(newItem.token());
			items.stream().filter(c -> isMatching(c, newSegments)).findFirst().ifPresent(items::remove);
			items.add(newItem);
		}
		return items;
	}

	/**
	 * Plain values pass through as they are. A star becomes the type's elements, with associations
	 * included unless the flavour is NOOP. Any other item, such as an expand, becomes nothing.
	 */
	private Stream<CqnSelectListValue> unfold(CdsStructuredType type, CqnSelectListItem sli) {
		if (sli.isValue()) {
			return Stream.of(sli.asValue());
		}

		// a star is unfolded into the elements of the type
		if (sli.isStar()) {
			boolean includeAssocs = flavour != EdmxFlavourMapper.EdmxFlavour.NOOP;
			List<CqnSelectListValue> elements = CqnStatementUtils.selectElements(type, includeAssocs, e -> true);
			return elements.stream();
		}

		// must be expand ... nothing to unfold here
		return Stream.empty();
	}

	private static boolean isMatching(CqnSelectListItem c, List<? extends Segment> newSegments) {
		List<? extends Segment> segments = getSegments(c.token());
		// Tokens without a reference never match, so such columns are never replaced by merge.
		if (segments == null || newSegments == null || segments.size() != newSegments.size()) {
			return false;
		}

		for (int i = 0; i < segments.size(); i++) {
			Segment segment = segments.get(i);
			Segment newSegment = newSegments.get(i);
			if (!segment.id().equals(newSegment.id())) {
				return false;
			}
			// Segments with filters match only if their full JSON is equal; if only one side has a
			// filter they do not match, so an expand with a filter sits next to one without.
			if (segment.filter().isPresent()) {
				if (!segment.toJson().equals(newSegment.toJson())) {
					return false;
				}
			} else if (newSegment.filter().isPresent()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns null for tokens that are neither references, expands nor reference values;
	 * isMatching treats that as no match.
	 */
	private static List<? extends Segment> getSegments(CqnToken token) {
		if (token instanceof CqnReference reference) {
			return reference.segments();
		} else if (token instanceof Expand<?> expand) {
			return expand.ref().segments();
		} else if (token instanceof CqnSelectListValue listValue) {
			CqnValue value = listValue.value();
			if (value.isRef()) {
				return value.asRef().segments();
			}
		}
		return null;
	}
}
