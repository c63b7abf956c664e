// Stand-in for the service runtime, which cannot be had here: change sets, kept on a per-thread stack; closing a cancelled one tells its listeners to undo its writes.
package com.sap.cds.services.impl.runtime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.changeset.ChangeSetContextSPI;
import com.sap.cds.services.changeset.ChangeSetListener;
import com.sap.cds.services.runtime.ChangeSetContextRunner;

public class ChangeSetContextImpl implements ChangeSetContextSPI {

	private static final Logger logger = LoggerFactory.getLogger(ChangeSetContextImpl.class);
	private static final ThreadLocal<Deque<ChangeSetContextImpl>> STACK = ThreadLocal.withInitial(ArrayDeque::new);
	private static final AtomicInteger IDS = new AtomicInteger();

	private final int id = IDS.incrementAndGet();
	private final List<ChangeSetListener> listeners = new ArrayList<>();
	private final Deque<ChangeSetContextImpl> stack;
	private boolean cancelled;
	private boolean closed;

	private ChangeSetContextImpl() {
		this.stack = STACK.get();
	}

	public static ChangeSetContext current() {
		return STACK.get().peek();
	}

	/** Opens a change set for the runtime of the request context on this thread, if there is one. */
	public static ChangeSetContextSPI open() {
		RequestContextImpl request = RequestContextImpl.innermost(null);
		return open(request == null ? null : (CdsRuntimeImpl) request.getCdsRuntime());
	}

	static ChangeSetContextSPI open(CdsRuntimeImpl runtime) {
		ChangeSetContextImpl changeSet = new ChangeSetContextImpl();
		if (runtime != null) {
			runtime.begin(changeSet);
		}
		changeSet.stack.push(changeSet);
		return changeSet;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void markForCancel() {
		cancelled = true;
	}

	@Override
	public boolean isMarkedForCancel() {
		return cancelled;
	}

	@Override
	public void register(ChangeSetListener listener) {
		listeners.add(listener);
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		stack.remove(this);
		logger.debug("Change set {} {}", id, cancelled ? "cancelled" : "completed");
		RuntimeException failure = null;
		// Only each listener's afterClose runs here, after the change set has left the stack, and
		// a listener that throws does not stop the others; unlike CAP Java, this stub never calls
		// a listener's beforeClose before closing.
		for (ChangeSetListener listener : listeners) {
			try {
				listener.afterClose(!cancelled);
			} catch (RuntimeException e) {
				failure = failure == null ? e : failure;
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	@Override
	public String toString() {
		return "ChangeSet " + id;
	}

	/** Runs code in a new change set; an exception cancels it. */
	static class Runner implements ChangeSetContextRunner {
		private final CdsRuntimeImpl runtime;

		Runner(CdsRuntimeImpl runtime) {
			this.runtime = runtime;
		}

		@Override
		public <T> T run(Function<ChangeSetContext, T> code) {
			ChangeSetContextSPI changeSet = open(runtime);
			try {
				return code.apply(changeSet);
			} catch (RuntimeException | Error e) {
				changeSet.markForCancel();
				throw e;
			} finally {
				changeSet.close();
			}
		}
	}

}
