// Stand-in for the service runtime, which cannot be had here: request contexts, kept on a per-thread stack, and the runner that opens them.
package com.sap.cds.services.impl.runtime;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.function.Consumer;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.messages.Messages;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.RequestContextRunner;

public class RequestContextImpl implements RequestContext {

	private static final ThreadLocal<Deque<RequestContextImpl>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

	private final CdsRuntimeImpl runtime;
	private final ParameterInfo parameterInfo;
	private final Messages messages;

	private RequestContextImpl(CdsRuntimeImpl runtime, ParameterInfo parameterInfo, Messages messages) {
		this.runtime = runtime;
		this.parameterInfo = parameterInfo;
		this.messages = messages;
	}

	/** The innermost context of the runtime on this thread; else a new one that is not bound to the thread. */
	public static RequestContext current(CdsRuntime runtime) {
		RequestContextImpl found = innermost(runtime);
		if (found != null) {
			return found;
		}
		CdsRuntimeImpl impl = (CdsRuntimeImpl) runtime;
		return new RequestContextImpl(impl, impl.getProvidedParameterInfo(), new MessagesImpl());
	}

	/** The innermost context on this thread, of the given runtime (of any when null), or null. */
	static RequestContextImpl innermost(CdsRuntime runtime) {
		for (Iterator<RequestContextImpl> it = STACK.get().iterator(); it.hasNext();) {
			RequestContextImpl c = it.next();
			if (runtime == null || c.runtime == runtime) {
				return c;
			}
		}
		return null;
	}

	@Override
	public CdsRuntime getCdsRuntime() {
		return runtime;
	}

	@Override
	public CdsModel getModel() {
		return runtime.getCdsModel();
	}

	@Override
	public ParameterInfo getParameterInfo() {
		return parameterInfo;
	}

	@Override
	public Messages getMessages() {
		return messages;
	}

	/** Opens a context that inherits the parameters and messages of the enclosing one, unless told otherwise. */
	static class Runner implements RequestContextRunner {
		private final CdsRuntimeImpl runtime;
		private boolean clearMessages;
		private ParameterInfo parameterInfo;

		Runner(CdsRuntimeImpl runtime) {
			this.runtime = runtime;
		}

		@Override
		public RequestContextRunner clearMessages() {
			clearMessages = true;
			return this;
		}

		@Override
		public RequestContextRunner parameters(ParameterInfo parameterInfo) {
			this.parameterInfo = parameterInfo;
			return this;
		}

		@Override
		public void run(Consumer<RequestContext> code) {
			run((Code<Void>) c -> {
				code.accept(c);
				return null;
			});
		}

		@Override
		public <R> R run(Code<R> code) {
			RequestContextImpl outer = innermost(runtime);
			ParameterInfo info = parameterInfo != null ? parameterInfo
					: outer != null ? outer.parameterInfo : runtime.getProvidedParameterInfo();
			Messages messages = clearMessages || outer == null ? new MessagesImpl() : outer.messages;
			RequestContextImpl context = new RequestContextImpl(runtime, info, messages);
			Deque<RequestContextImpl> stack = STACK.get();
			stack.push(context);
			try {
				return code.apply(context);
			} finally {
				stack.remove(context);
			}
		}
	}

}
