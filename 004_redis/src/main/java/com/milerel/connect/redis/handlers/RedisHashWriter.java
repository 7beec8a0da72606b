package com.milerel.connect.redis.handlers;

import com.milerel.connect.core.config.model.HandlerConfig;
import com.milerel.connect.core.model.ChangeEvent;
import com.milerel.connect.core.model.OperationType;
import com.milerel.connect.mapper.ColumnField;
import com.milerel.connect.mapper.MapperProvider;
import com.milerel.connect.model.Col;
import com.milerel.connect.model.Operation;
import com.milerel.connect.redis.RedisConnectionProvider;
import com.milerel.connect.transport.ChangeEventHandler;

import io.lettuce.core.api.sync.RedisCommands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes an Operation's row as one hash, key "table:key1:key2..." from the values of the columns
 * the table's mapper marks key; fields are the column names and values. A column without a value
 * loses its field: in an update, a column carried without a value; in an insert, a mapped column
 * it does not carry. A delete removes the key, its key values taken from the before values.
 */
public class RedisHashWriter implements ChangeEventHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger("redisconnect");

    protected RedisCommands<String, String> syncCommands;

    @Override
    public String getId() {
        return "REDIS_HASH_WRITER";
    }

    @Override
    public ChangeEventHandler getInstance(HandlerConfig handlerConfig) {
        RedisHashWriter hashWriter = new RedisHashWriter();
        hashWriter.syncCommands = RedisConnectionProvider.getConnection(handlerConfig.getStringValue("connectionId", null)).sync();
        return hashWriter;
    }

    @Override
    public void onEvent(ChangeEvent<Map<String, Object>> changeEvent, long sequence, boolean endOfBatch) {
        try {
            // A value that is not an Operation fails the cast, and the event is only logged.
            Operation operation = (Operation) changeEvent.getPayload().get("$$val");
            // Changes the translator did not map carry no operation; only their checkpoint goes on.
            if (operation == null) {
                return;
            }
            boolean delete = operation.getType() == OperationType.D;
            boolean update = operation.getType() == OperationType.U;
            Map<String, String> fields = new HashMap<>();
            List<String> nullFields = new ArrayList<>();
            for (Col col : operation.getCols().getCol()) {
                // A delete takes its key values from the before values. Inserts and updates use
                // the after values.
                String value = delete ? col.getBefore() : col.getValue();
                if (value != null) {
                    fields.put(col.getName(), value);
                } else if (update) {
                    nullFields.add(col.getName());
                }
            }
            List<String> keyValues = new ArrayList<>();
            // Key values follow the mapper's column order and are looked up by target name, so the
            // event's column names must be the targets. A key column without a value joins as the
            // text "null".
            for (ColumnField columnField : MapperProvider.INSTANCE.getTableConfig(operation.getSchema() + "." + operation.getTable()).getMapper().getColumns()) {
                if (columnField.isKey()) {
                    keyValues.add(fields.get(columnField.getTarget()));
                } else if (!update && !fields.containsKey(columnField.getTarget())) {
                    nullFields.add(columnField.getTarget());
                }
            }
            // The schema is left out of the key, e.g. test.orders with id 7 and item pen gives
            // "orders:7:pen".
            String key = operation.getTable() + ":" + String.join(":", keyValues);
            if (delete) {
                syncCommands.del(key);
            } else {
                // HSET keeps fields it does not name, so dropped columns need the HDEL after it.
                syncCommands.hset(key, fields);
                if (!nullFields.isEmpty()) {
                    syncCommands.hdel(key, nullFields.toArray(new String[0]));
                }
            }
        } catch (Exception e) {
            LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e), ExceptionUtils.getRootCauseStackTrace(e));
        }
    }
}
