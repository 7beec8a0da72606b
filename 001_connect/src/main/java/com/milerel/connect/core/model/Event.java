/*
 * Generic mutable message holding an id, an operation, a type name, a typed payload and an event
 * time, with getters, setters and a toString that lists all five.
 */
package com.milerel.connect.core.model;

public class Event<P> {

    protected Long messageId;

    protected OperationType operation;

    protected String type;

    protected P payload;

    protected long eventTime;

    /**
     * Resets the id to 0 and drops type and payload, but leaves operation and eventTime as they
     * were, so a reused event keeps those until they are set again.
     */
    public void clear() {
        messageId = 0L;
        type = null;
        payload = null;
    }

    public Long getMessageId() {
        return messageId;
    }

    public OperationType getOperation() {
        return operation;
    }

    public String getType() {
        return type;
    }

    public P getPayload() {
        return payload;
    }

    public long getEventTime() {
        return eventTime;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public void setOperation(OperationType operation) {
        this.operation = operation;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPayload(P payload) {
        this.payload = payload;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    @Override
    public String toString() {
        return "Event(messageId=" + this.getMessageId() + ", operation=" + this.getOperation() + ", type=" + this.getType() + ", payload=" + this.getPayload() + ", eventTime=" + this.getEventTime() + ")";
    }
}
