// Stand-in for the service runtime, which cannot be had here: builds Results from lists of data maps.
package com.sap.cds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Stream;

public class ResultBuilder {

	private final List<Row> rows;
	private final long rowCount;
	private long inlineCount = -1;

	private ResultBuilder(List<? extends Map<String, ?>> data, long rowCount) {
		this.rows = new ArrayList<>(data.size());
		data.forEach(m -> rows.add(m instanceof Row r ? r : new RowImpl(m)));
		this.rowCount = rowCount < 0 ? rows.size() : rowCount;
	}

	public static ResultBuilder selectedRows(List<? extends Map<String, ?>> rows) {
		return new ResultBuilder(rows, -1);
	}

	public static ResultBuilder insertedRows(List<? extends Map<String, ?>> rows) {
		return new ResultBuilder(rows, -1);
	}

	/** Rows of an update or upsert; the row count is the number of affected rows. */
	public static ResultBuilder updatedRows(long rowCount, List<? extends Map<String, ?>> rows) {
		return new ResultBuilder(rows, rowCount);
	}

	public static ResultBuilder deletedRows(long rowCount) {
		return new ResultBuilder(Collections.emptyList(), rowCount);
	}

	public ResultBuilder inlineCount(long inlineCount) {
		this.inlineCount = inlineCount;
		return this;
	}

	/** A new Result on each call. */
	public Result result() {
		return new ResultImpl(new ArrayList<>(rows), rowCount, inlineCount);
	}

	private static class RowImpl extends LinkedHashMap<String, Object> implements Row {
		private static final long serialVersionUID = 1L;

		RowImpl(Map<String, ?> data) {
			super(data);
		}
	}

	private record ResultImpl(List<Row> rows, long rowCount, long inlineCount) implements Result {

		@Override
		public Iterator<Row> iterator() {
			return rows.iterator();
		}

		@Override
		public Row single() {
			if (rows.size() != 1) {
				throw new NoSuchElementException("Result has " + rows.size() + " rows, expected exactly one");
			}
			return rows.get(0);
		}

		@Override
		public Optional<Row> first() {
			return rows.stream().findFirst();
		}

		@Override
		public List<Row> list() {
			return rows;
		}

		@Override
		public Stream<Row> stream() {
			return rows.stream();
		}

		@Override
		public String toString() {
			return rows.toString();
		}
	}

}
