// Stand-in for the service runtime, which cannot be had here: the messages of one request, kept in order.
package com.sap.cds.services.impl.runtime;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import com.sap.cds.services.messages.Message;
import com.sap.cds.services.messages.MessageTarget;
import com.sap.cds.services.messages.Messages;
import com.sap.cds.services.utils.StringUtils;

public class MessagesImpl implements Messages {

	private final List<Message> messages = new CopyOnWriteArrayList<>();

	@Override
	public Message info(String message, Object... args) {
		return add(Message.Severity.INFO, message, args);
	}

	@Override
	public Message success(String message, Object... args) {
		return add(Message.Severity.SUCCESS, message, args);
	}

	@Override
	public Message warn(String message, Object... args) {
		return add(Message.Severity.WARNING, message, args);
	}

	@Override
	public Message error(String message, Object... args) {
		return add(Message.Severity.ERROR, message, args);
	}

	@Override
	public Stream<Message> stream() {
		return messages.stream();
	}

	private Message add(Message.Severity severity, String text, Object... args) {
		// The text is only filled with the args here, whereas the runtime's Messages first looks
		// the text up as a key in the localized message bundle and uses the text found there.
		Message message = new MessageImpl(severity, StringUtils.format(text, args));
		messages.add(message);
		return message;
	}

	private static class MessageImpl implements Message {
		private final Severity severity;
		private final String text;
		private MessageTarget target;

		MessageImpl(Severity severity, String text) {
			this.severity = severity;
			this.text = text;
		}

		@Override
		public String getMessage() {
			return text;
		}

		@Override
		public String getCode() {
			return null;
		}

		@Override
		public Severity getSeverity() {
			return severity;
		}

		@Override
		public MessageTarget getTarget() {
			return target;
		}

		@Override
		public String getLongTextUrl() {
			return null;
		}

		@Override
		public Message target(String parameter) {
			this.target = MessageTarget.create(parameter);
			return this;
		}
	}

}
