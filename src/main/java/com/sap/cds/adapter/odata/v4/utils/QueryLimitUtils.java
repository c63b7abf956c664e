package com.sap.cds.adapter.odata.v4.utils;

import com.sap.cds.Result;
import com.sap.cds.adapter.odata.v4.query.NextLinkInfo;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.reflect.CdsAnnotatable;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.ErrorStatusException;

import java.util.List;
import java.util.Optional;

import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.queryoption.SystemQueryOption;
import org.apache.olingo.server.api.uri.queryoption.SystemQueryOptionKind;

/**
 * Top-level $top, $skip and server-driven paging of a collection read. Without $top the page size
 * is the default limit, or the maximum limit when no default is set; with $top it is the maximum
 * limit. Each is taken from @cds.query.limit of the entity, else of the service, else from the
 * settings (0 or less means none). $skiptoken holds the number of rows delivered by the earlier
 * pages of the same $skip and $top window.
 */
public class QueryLimitUtils {

	private static final String ANNOTATION = "cds.query.limit";

	private final long top;
	private final long skip;
	private final long skipToken;
	private final long pageSize;
	private long rowsRequested = -1;

	/**
	 * Nothing is kept: the limits of the settings are passed to each instance.
	 */
	public static void initialize(CdsRuntime runtime) {
	}

	public QueryLimitUtils(CdsService service, CdsEntity entity, UriInfo uriInfo, CdsProperties.Limit limit) {
		// @cds.query.limit: n is short for @cds.query.limit.default: n
		long defaultLimit = limit(entity, service, limit.getDefault(), ANNOTATION + ".default", ANNOTATION);
		long maxLimit = limit(entity, service, limit.getMax(), ANNOTATION + ".max");

		this.top = uriInfo.getTopOption() != null ? uriInfo.getTopOption().getValue() : -1;
		// The default applies only without $top; the maximum always.
		long size = top < 0 && defaultLimit > 0 ? defaultLimit : maxLimit;
		this.pageSize = maxLimit > 0 && size > maxLimit ? maxLimit : size;
		this.skip = uriInfo.getSkipOption() != null ? uriInfo.getSkipOption().getValue() : 0;
		this.skipToken = parseSkipToken(uriInfo.getSkipTokenOption());
	}

	private static long limit(CdsEntity entity, CdsService service, int setting, String... annotations) {
		for (CdsAnnotatable definition : new CdsAnnotatable[] { entity, service }) {
			for (String annotation : annotations) {
				Optional<Object> value = definition != null ? definition.getAnnotationValue(annotation) : Optional.empty();
				if (value.isPresent() && value.get() instanceof Number number) {
					return number.longValue();
				}
			}
		}
		return setting;
	}

	private static long parseSkipToken(SystemQueryOption skipTokenOption) {
		if (skipTokenOption == null || skipTokenOption.getText() == null) {
			return 0;
		}
		try {
			long value = Long.parseLong(skipTokenOption.getText());
			if (value >= 0) {
				return value;
			}
		} catch (NumberFormatException e) {
			// handled below
		}
		throw new ErrorStatusException(ErrorStatuses.BAD_REQUEST);
	}

	/**
	 * Limits every select to the rows of the current page: $skip plus the skip token is the offset,
	 * and the rows are what remains of $top, cut to the page size.
	 */
	public void handlePagination(List<Select<?>> selects) {
		long rows = top >= 0 ? Math.max(0, top - skipToken) : -1;
		if (pageSize > 0 && (rows < 0 || rows > pageSize)) {
			rows = pageSize;
		}
		rowsRequested = rows;
		long offset = skip + skipToken;
		if (rows >= 0 || offset > 0) {
			for (Select<?> select : selects) {
				select.limit(rows >= 0 ? rows : Long.MAX_VALUE, offset);
			}
		}
	}

	/**
	 * A next link is given when the page was cut to the page size and came back full, and $top
	 * leaves rows after it.
	 */
	public NextLinkInfo generateNextLink(Result result, CqnSelect statement) {
		if (statement == null || pageSize <= 0 || rowsRequested != pageSize || result.rowCount() < pageSize) {
			return null;
		}
		long delivered = skipToken + pageSize;
		if (top >= 0 && delivered >= top) {
			return null;
		}
		return new NextLinkInfo(delivered);
	}

}
