// Stand-in for the service runtime, which cannot be had here: the runtime's tracing helpers; there is no tracing here, so spans are always empty.
package com.sap.cds.services.utils;

import java.util.Optional;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.trace.Span;

public class OpenTelemetryUtils {

	public static final AttributeKey<Long> HTTP_STATUS_CODE = AttributeKey.longKey("http.status_code");
	public static final AttributeKey<String> HTTP_METHOD = AttributeKey.stringKey("http.method");
	public static final AttributeKey<String> HTTP_SCHEME = AttributeKey.stringKey("http.scheme");
	public static final AttributeKey<String> HTTP_TARGET = AttributeKey.stringKey("http.target");
	public static final AttributeKey<Boolean> CDS_ODATA_IS_BATCH = AttributeKey.booleanKey("cds.odata.is_batch");
	public static final AttributeKey<Boolean> CDS_ODATA_IS_CHANGESET = AttributeKey.booleanKey("cds.odata.is_changeset");

	public enum CdsSpanType {
		ODATA_BATCH
	}

	private OpenTelemetryUtils() {
	}

	/** No tracing is configured: always empty. */
	public static Optional<Span> createSpan(CdsSpanType type) {
		return Optional.empty();
	}

	public static void recordException(Optional<Span> span, Throwable t) {
		span.ifPresent(s -> s.recordException(t));
	}

	public static void endSpan(Optional<Span> span) {
		span.ifPresent(Span::end);
	}

}
