// Stand-in for the service runtime, which cannot be had here: a map-backed event context, also serving as the READ event context.
package com.sap.cds.services.impl.runtime;

import java.util.HashMap;
import java.util.Map;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.services.Service;
import com.sap.cds.services.cds.CdsReadEventContext;

public class EventContextImpl implements CdsReadEventContext {

	private final String event;
	private final String target;
	private final Map<String, Object> values = new HashMap<>();
	private Service service;
	private boolean completed;

	public EventContextImpl(String event, String target) {
		this.event = event;
		this.target = target;
	}

	@Override
	public String getEvent() {
		return event;
	}

	@Override
	public String getTarget() {
		return target;
	}

	@Override
	public Service getService() {
		return service;
	}

	void setService(Service service) {
		this.service = service;
	}

	@Override
	public Object get(String key) {
		return values.get(key);
	}

	@Override
	public Object put(String key, Object value) {
		return values.put(key, value);
	}

	@Override
	public void setCompleted() {
		completed = true;
	}

	@Override
	public boolean isCompleted() {
		return completed;
	}

	@Override
	public CqnSelect getCqn() {
		return (CqnSelect) get("cqn");
	}

	@Override
	public void setCqn(CqnSelect select) {
		put("cqn", select);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getCqnNamedValues() {
		return (Map<String, Object>) get("cqnNamedValues");
	}

	@Override
	public void setCqnNamedValues(Map<String, Object> namedValues) {
		put("cqnNamedValues", namedValues);
	}

	@Override
	public Result getResult() {
		return (Result) get("result");
	}

	@Override
	public void setResult(Result result) {
		put("result", result);
	}

	@Override
	public String toString() {
		return event + (target == null ? "" : " " + target);
	}

}
