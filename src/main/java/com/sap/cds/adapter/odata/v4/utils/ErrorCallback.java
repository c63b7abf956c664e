/*
 * Olingo calls this when writing streamed response content fails. It writes a plain UTF-8 text
 * message, including the exception's localized message when one exists, straight into the output
 * channel.
 */
package com.sap.cds.adapter.odata.v4.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;

import org.apache.olingo.server.api.ODataContentWriteErrorCallback;
import org.apache.olingo.server.api.ODataContentWriteErrorContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorCallback implements ODataContentWriteErrorCallback {
	final static Logger logger = LoggerFactory.getLogger(ErrorCallback.class);

	@Override
	public void handleError(final ODataContentWriteErrorContext context, final WritableByteChannel channel) {
		String message = "An error occurred : ";
		// With no exception in the context, only the fixed prefix is written.
		if (context.getException() != null) {
			message = message + context.getException().getLocalizedMessage();
		}

		try {
			channel.write(ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8)));
		} catch (final IOException e) {
			// A failed write is logged and not rethrown, so handleError itself never throws.
			logger.error("Error writing to the stream " + e.getLocalizedMessage(), e);
		}
	}
}
