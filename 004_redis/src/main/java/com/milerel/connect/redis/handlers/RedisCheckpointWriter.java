package com.milerel.connect.redis.handlers;

import com.milerel.connect.core.config.model.HandlerConfig;
import com.milerel.connect.core.model.ChangeEvent;
import com.milerel.connect.redis.RedisConnectionProvider;
import com.milerel.connect.transport.ChangeEventHandler;

import io.lettuce.core.api.sync.RedisCommands;

import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes an event's "$$cp_val" into the key the stage's "checkpoint" names: a map as hash fields,
 * text as a string. The checkpoint readers read it back when the job starts again.
 */
public class RedisCheckpointWriter implements ChangeEventHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger("redisconnect");

    protected RedisCommands<String, String> syncCommands;
    protected String checkpoint;

    @Override
    public String getId() {
        return "REDIS_CHECKPOINT_WRITER";
    }

    @Override
    public ChangeEventHandler getInstance(HandlerConfig handlerConfig) {
        RedisCheckpointWriter checkpointWriter = new RedisCheckpointWriter();
        checkpointWriter.syncCommands = RedisConnectionProvider.getConnection(handlerConfig.getStringValue("connectionId", null)).sync();
        checkpointWriter.checkpoint = handlerConfig.getStringValue("checkpoint", null);
        return checkpointWriter;
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public void onEvent(ChangeEvent<Map<String, Object>> changeEvent, long sequence, boolean endOfBatch) {
        try {
            Object checkpointValue = changeEvent.getPayload().get("$$cp_val");
            if (checkpointValue instanceof Map) {
                // The RDB translators leave the map empty when the record carries no offset.
                if (!((Map<String, String>) checkpointValue).isEmpty()) {
                    syncCommands.hset(checkpoint, (Map<String, String>) checkpointValue);
                }
            } else if (checkpointValue != null) {
                syncCommands.set(checkpoint, checkpointValue.toString());
            }
        } catch (Exception e) {
            LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e), ExceptionUtils.getRootCauseStackTrace(e));
        }
    }
}
