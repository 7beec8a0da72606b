/*
 * A pipeline stage with two roles: the registered instance only builds writers, and each built
 * writer holds its own synchronous connection, stream key and default formatter key. Each event
 * passes through onEvent, which picks a formatter key, formats the value with the event's sequence
 * number as the message id, and appends one stream entry. Any exception is logged and not
 * rethrown, so that event adds nothing to the stream.
 */
package com.milerel.connect.redis.handlers;

import com.milerel.connect.core.config.model.HandlerConfig;
import com.milerel.connect.core.model.ChangeEvent;
import com.milerel.connect.format.FormatterProvider;
import com.milerel.connect.model.Operation;
import com.milerel.connect.redis.RedisConnectionProvider;
import com.milerel.connect.transport.ChangeEventHandler;

import io.lettuce.core.api.sync.RedisCommands;

import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders an event's "$$val" through the formatters (key "schema.table" for an Operation, else the
 * stage's defaultFormatter) and adds it as the field "message" to the stream the stage's "stream"
 * names.
 */
public class RedisStreamWriter implements ChangeEventHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger("redisconnect");

    protected RedisCommands<String, String> syncCommands;
    protected String stream;
    protected String defaultFormatter;

    @Override
    public String getId() {
        return "REDIS_STREAM_WRITER";
    }

    @Override
    public ChangeEventHandler getInstance(HandlerConfig handlerConfig) {
        // A new writer per call, so stages built from different configs never share a connection
        // field or stream name.
        RedisStreamWriter streamWriter = new RedisStreamWriter();
        streamWriter.syncCommands = RedisConnectionProvider.getConnection(handlerConfig.getStringValue("connectionId", null)).sync();
        streamWriter.stream = handlerConfig.getStringValue("stream", null);
        streamWriter.defaultFormatter = handlerConfig.getDefaultFormatter();
        return streamWriter;
    }

    @Override
    public void onEvent(ChangeEvent<Map<String, Object>> changeEvent, long sequence, boolean endOfBatch) {
        try {
            Object value = changeEvent.getPayload().get("$$val");
            // Changes the translator did not map carry no value; only their checkpoint goes on.
            if (value == null) {
                return;
            }
            // For example, an Operation on schema "test" and table "orders" uses the key
            // "test.orders"; any other value, such as a sorted set member string, uses the stage's
            // defaultFormatter.
            String formatKey = value instanceof Operation ? ((Operation) value).getSchema() + "." + ((Operation) value).getTable() : defaultFormatter;
            // The formatter's result is cast to String; any other result type throws
            // ClassCastException, which the catch below logs.
            String message = (String) FormatterProvider.getFormatterProvider().format(String.valueOf(sequence), formatKey, value);
            // Redis assigns the entry id, so entries keep the order in which events reach this
            // stage.
            syncCommands.xadd(stream, "message", message);
        } catch (Exception e) {
            // The event is not retried; later events are still handled.
            LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e), ExceptionUtils.getRootCauseStackTrace(e));
        }
    }
}
