/*
 * Serializes service messages into a JSON array for the SAP messages header. Each message becomes
 * an object with code, text, numeric severity, and an optional target and long-text URL. Targets
 * are built from a MessageTarget: its reference segments are rendered as an OData path, with key
 * predicates taken from EQ and IS comparisons in each segment filter, and the path is prefixed by
 * the binding parameter when the target parameter is "cqn" or else by that parameter. The header
 * is null when there are no messages or writing fails.
 */
package com.sap.cds.adapter.odata.v4.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonFactoryBuilder;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnNullValue;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.services.messages.Message;
import com.sap.cds.services.messages.MessageTarget;
import com.sap.cds.services.messages.Messages;
import com.sap.cds.services.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagesUtils {
    private static final Logger logger = LoggerFactory.getLogger(MessagesUtils.class);

    /**
     * JSON field names of each message object in the header array.
     */
    private static final String CODE = "code";
    private static final String MESSAGE = "message";
    private static final String NUMERIC_SEVERITY = "numericSeverity";
    private static final String TARGET = "target";
    private static final String LONG_TEXT_URL = "longtextUrl";

    /**
     * Creates the SAP Messages Header.
     * 
     * @param bindingParameter the binding parameter
     * @param messages the messages
     * @return the header
     */
    public static String getSapMessagesHeader(String bindingParameter, Messages messages) {

        // The JSON is written to an in-memory buffer and decoded to a String at the end.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        JsonFactoryBuilder builder = new JsonFactoryBuilder().configure(JsonWriteFeature.ESCAPE_NON_ASCII, true);
        try (JsonGenerator json = new JsonFactory(builder).createGenerator(outputStream)) {
            // The array is opened only on the first message, so no messages produce no bytes and
            // the method returns null instead of "[]".
            boolean isFirst = true;
            Iterator<Message> iterator = messages.stream().iterator();
            while (iterator.hasNext()) {
                if (isFirst) {
                    json.writeStartArray();
                    isFirst = false;
                }
                Message message = iterator.next();
                json.writeStartObject();
                json.writeStringField(CODE, getMessageCode(message));
                json.writeStringField(MESSAGE, message.getMessage());
                json.writeNumberField(NUMERIC_SEVERITY, message.getSeverity().getNumericSeverity());
                String target = getTarget(bindingParameter, message.getTarget());
                if (target != null) {
                    json.writeStringField(TARGET, target);
                }
                if (!StringUtils.isEmpty(message.getLongTextUrl())) {
                    json.writeStringField(LONG_TEXT_URL, message.getLongTextUrl());
                }
                json.writeEndObject();
            }
            if (!isFirst) {
                json.writeEndArray();
            }
            // Closing flushes the generator so the buffer holds all bytes before its size is
            // checked.
            json.close();
            if (outputStream.size() != 0) {
                return new String(outputStream.toByteArray(), "UTF-8");
            }
        } catch (IOException e) {
            // Write errors are logged, not thrown, and the caller gets null.
            logger.error("Failed to create sap messages header", e);
        }
        return null;
    }

    /**
     * Gets the message code or "&lt;none&gt;" if it is empty or null.
     * 
     * @param message the message
     * @return message code
     */
    public static String getMessageCode(Message message) {
        return StringUtils.isEmpty(message.getCode()) ? "<none>" : message.getCode();
    }

    /**
     * Converts the Message Target to a target string.
     * 
     * @param bindingParameter the binding parameter
     * @param messageTarget the message target
     * @return the target
     */
    public static String getTarget(String bindingParameter, MessageTarget messageTarget) {
        // A null target gives no target field in the header.
        if (messageTarget == null) {
            return null;
        } else {
            // A missing reference counts as no segments, and then the parameter alone is the
            // target, which may itself be null.
            List<? extends CqnReference.Segment> segments = messageTarget.getRef() == null ? Collections.emptyList()
                    : messageTarget.getRef().segments();
            if (segments.isEmpty()) {
                return messageTarget.getParameter();
            } else {
                String prefix;
                // "cqn" means the reference is relative to the binding parameter, which becomes
                // the path prefix.
                if ("cqn".equals(messageTarget.getParameter())) {
                    prefix = bindingParameter;
                } else {
                    prefix = messageTarget.getParameter();
                }
                // A null or empty prefix starts the path at the first segment; otherwise a '/'
                // separator is added unless the prefix already ends with one.
                final StringBuilder target = new StringBuilder(StringUtils.isEmpty(prefix) ? "" : prefix);
                if (!segments.isEmpty() && target.length() > 0 && target.charAt(target.length() - 1) != '/') {
                    target.append("/");
                }

                // Example: prefix "in", segment Books with filter ID = 5 gives "in/Books(ID=5)";
                // each segment is followed by '/', and the last '/' is removed after the loop.
                for (CqnReference.Segment segment : segments) {
                    target.append(segment.id());
                    if (segment.filter().isPresent()) {
                        target.append("(");
                        // Holds the insert position of an IsActiveEntity key pair; -1 means none
                        // seen yet. It is an AtomicInteger because the anonymous visitor must
                        // change it.
                        AtomicInteger beforeIsActiveEntityPosition = new AtomicInteger(-1); // need to add target keys
                                                                                            // before
                                                                                            // IsActiveEntity if that is
                                                                                            // one
                        segment.filter().get().accept(new CqnVisitor() {
                            @Override
                            public void visit(CqnComparisonPredicate predicate) {
                                // Only EQ and IS comparisons become key pairs; other predicates
                                // the visitor reaches are ignored.
                                if (predicate.operator() == CqnComparisonPredicate.Operator.EQ
                                        || predicate.operator() == CqnComparisonPredicate.Operator.IS) {
                                    CqnValue left = predicate.left();
                                    CqnValue right = predicate.right();

                                    CqnValue value = null;
                                    String key = null;

                                    // The element reference may stand on either side; its first
                                    // segment is the key name and the other side is the value.
                                    if (left instanceof CqnElementRef) {
                                        key = ((CqnElementRef) left).firstSegment();
                                        value = right;
                                    } else if (right instanceof CqnElementRef) {
                                        key = ((CqnElementRef) right).firstSegment();
                                        value = left;
                                    }

                                    if (key != null) {
                                        Object theValue = null;

                                        if (value instanceof CqnLiteral) {
                                            theValue = ((CqnLiteral) value).value();
                                            // Strings are quoted unless they parse as a UUID,
                                            // which is left unquoted: "abc" becomes 'abc'.
                                            if (theValue instanceof String && !isUUID((String) theValue)) {
                                                theValue = "'" + theValue + "'";
                                            }
                                        } else if (value instanceof CqnNullValue) {
                                            // A null value is rendered as the word null, and a
                                            // plain value as its raw text.
                                            theValue = "null";
                                        } else if (value instanceof CqnPlain) {
                                            theValue = ((CqnPlain) value).plain();
                                        }

                                        // Values of other kinds add no key pair.
                                        if (theValue != null) {
                                            String toAppend = key + "=" + theValue + ",";
                                            // Once IsActiveEntity is placed, later pairs are
                                            // inserted before it. Trace: "Books(" has length 6;
                                            // IsActiveEntity=false records 6 and appends; ID=5 is
                                            // then inserted at 6, giving
                                            // "Books(ID=5,IsActiveEntity=false,".
                                            int insertAt = beforeIsActiveEntityPosition.get();
                                            if (insertAt > -1) {
                                                target.insert(insertAt, toAppend);
                                                beforeIsActiveEntityPosition.set(insertAt + toAppend.length());
                                            } else {
                                                if ((key.equals("IsActiveEntity"))) {
                                                    beforeIsActiveEntityPosition.set(target.length());
                                                }
                                                target.append(toAppend);
                                            }
                                        }
                                    }
                                }
                            }
                        });
                        // Drops the comma after the last key pair before closing the parenthesis.
                        target.deleteCharAt(target.length() - 1);
                        target.append(")");
                    }
                    target.append("/");
                }
                if (!segments.isEmpty()) { // remove last '/'
                    target.deleteCharAt(target.length() - 1);
                }
                return target.toString();
            }
        }
    }

    /**
     * A string counts as a UUID when UUID.fromString accepts it without throwing.
     */
    private static boolean isUUID(String s) {
        try {
            UUID.fromString(s);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

}
