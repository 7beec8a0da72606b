package com.milerel.connect.redis.handlers;

import com.milerel.connect.core.config.model.HandlerConfig;
import com.milerel.connect.core.model.ChangeEvent;
import com.milerel.connect.redis.RedisConnectionProvider;
import com.milerel.connect.transport.ChangeEventHandler;

import io.lettuce.core.ScriptOutputType;
import io.lettuce.core.api.sync.RedisCommands;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes an event's "$$cp_val" into the key the stage's "checkpoint" names: a map as a hash holding
 * exactly its fields, text as a string. The checkpoint readers read it back when the job starts
 * again.
 */
public class RedisCheckpointWriter implements ChangeEventHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger("redisconnect");

    /**
     * Replaces the hash KEYS[1] by the field-value pairs in ARGV in one step, so a stop at any
     * moment leaves either the previous checkpoint or this one.
     */
    private static final String REPLACE_HASH = "redis.call('DEL', KEYS[1]) return redis.call('HSET', KEYS[1], unpack(ARGV))";

    protected RedisCommands<String, String> syncCommands;
    protected String checkpoint;

    @Override
    public String getId() {
        return "REDIS_CHECKPOINT_WRITER";
    }

    /**
     * Each call builds a new writer with its own connection and key. The instance that only
     * answers getId keeps both fields null.
     */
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
            // A map replaces the whole hash, so a field missing from the new map does not linger:
            // {snapshot, lsn 41} then {lsn 42, txId 7} leaves only lsn and txId.
            if (checkpointValue instanceof Map) {
                // The RDB translators leave the map empty when the record carries no offset.
                if (!((Map<String, String>) checkpointValue).isEmpty()) {
                    // Fields and values alternate, as HSET takes them, and the check above gives
                    // it at least one pair. A field or value that is not text fails the cast.
                    List<String> fieldsAndValues = new ArrayList<>();
                    ((Map<String, String>) checkpointValue).forEach((field, value) -> {
                        fieldsAndValues.add(field);
                        fieldsAndValues.add(value);
                    });
                    syncCommands.eval(REPLACE_HASH, ScriptOutputType.INTEGER, new String[]{checkpoint}, fieldsAndValues.toArray(new String[0]));
                }
            } else if (checkpointValue != null) {
                // Any other value is stored as its text, e.g. a score as "2.0". SET replaces the
                // key whatever type it held.
                syncCommands.set(checkpoint, checkpointValue.toString());
            }
        } catch (Exception e) {
            // Failures are only logged: the event goes on, and the stored checkpoint stays the
            // previous one.
            LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e), ExceptionUtils.getRootCauseStackTrace(e));
        }
    }
}
