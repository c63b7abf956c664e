package com.sap.cds.adapter.odata.v4.utils;

import com.sap.cds.services.changeset.ChangeSetContextSPI;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A response stream read from the data of an open change set. The change set stays open while the
 * stream is written and is closed, once, when the stream is closed; a read failure cancels it.
 */
public class ChangeSetContextAwareInputStream extends InputStream {

	private final InputStream delegate;
	private final ChangeSetContextSPI changeSetContext;
	private final AtomicBoolean unclosedChangeSetTracker;
	private boolean closed;

	public ChangeSetContextAwareInputStream(InputStream delegate, ChangeSetContextSPI changeSetContext,
			AtomicBoolean unclosedChangeSetTracker) {
		this.delegate = delegate;
		this.changeSetContext = changeSetContext;
		this.unclosedChangeSetTracker = unclosedChangeSetTracker;
	}

	@Override
	public int read() throws IOException {
		try {
			return delegate.read();
		} catch (IOException | RuntimeException e) {
			changeSetContext.markForCancel();
			throw e;
		}
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		try {
			return delegate.read(b, off, len);
		} catch (IOException | RuntimeException e) {
			changeSetContext.markForCancel();
			throw e;
		}
	}

	@Override
	public int available() throws IOException {
		return delegate.available();
	}

	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}
		closed = true;
		try {
			delegate.close();
		} finally {
			try {
				changeSetContext.close();
			} catch (Exception e) {
				throw new IOException(e);
			} finally {
				unclosedChangeSetTracker.set(false);
			}
		}
	}

}
