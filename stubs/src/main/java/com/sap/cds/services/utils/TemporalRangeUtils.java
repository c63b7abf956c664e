// Stand-in for the service runtime, which cannot be had here: turns the sap-valid-from/-to/-at parameters into a time range.
package com.sap.cds.services.utils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;

import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.ServiceException;

public class TemporalRangeUtils {

	private TemporalRangeUtils() {
	}

	/**
	 * @return [from, to]: valid-at gives the range [at, at + 1ms); without parameters the range
	 *         is the current instant; a missing bound is open (Instant.MIN / Instant.MAX)
	 */
	public static Instant[] getTemporalRanges(String validFrom, String validTo, String validAt) {
		if (!StringUtils.isEmpty(validAt)) {
			Instant at = parse(validAt);
			return new Instant[] { at, at.plusMillis(1) };
		}
		if (StringUtils.isEmpty(validFrom) && StringUtils.isEmpty(validTo)) {
			Instant now = Instant.now();
			return new Instant[] { now, now.plusMillis(1) };
		}
		return new Instant[] { StringUtils.isEmpty(validFrom) ? Instant.MIN : parse(validFrom),
				StringUtils.isEmpty(validTo) ? Instant.MAX : parse(validTo) };
	}

	private static Instant parse(String value) {
		try {
			if (value.length() == 10) {
				return LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant();
			}
			return OffsetDateTime.parse(value).toInstant();
		} catch (DateTimeParseException e) {
			throw new ServiceException(ErrorStatuses.BAD_REQUEST, "Invalid time '{}'", value, e);
		}
	}

}
