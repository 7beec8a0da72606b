/*
 * Exercises the checkpoint and hash writer stages directly: each is built through PipelineProvider
 * from a hand-made HandlerConfig, fed events put together in the test, and checked by reading
 * Redis. Checkpoint keys live under a random prefix that is deleted after each test. The hash
 * writer writes to table keys outside that prefix, so its test ends with a delete event that
 * removes its own key.
 */
package com.milerel.connect.redis.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.milerel.connect.core.PipelineProvider;
import com.milerel.connect.core.config.model.HandlerConfig;
import com.milerel.connect.core.model.ChangeEvent;
import com.milerel.connect.core.model.OperationType;
import com.milerel.connect.mapper.MapperProvider;
import com.milerel.connect.model.Col;
import com.milerel.connect.model.Cols;
import com.milerel.connect.model.Operation;
import com.milerel.connect.redis.RedisConnectionProvider;
import com.milerel.connect.transport.ChangeEventHandler;

import io.lettuce.core.api.sync.RedisCommands;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StagesTest {

    private final RedisCommands<String, String> redis = RedisConnectionProvider.getConnection("targetConnection").sync();
    private final String id = "test:" + UUID.randomUUID();

    @AfterEach
    void deleteKeys() {
        redis.keys(id + ":*").forEach(redis::del);
    }

    /**
     * The hash writer ignores the checkpoint detail, so null is passed for it there.
     */
    private ChangeEventHandler stage(String handlerId, String checkpoint) {
        HandlerConfig handlerConfig = new HandlerConfig();
        handlerConfig.setHandlerId(handlerId);
        handlerConfig.setConfigurationDetail("connectionId", "targetConnection");
        handlerConfig.setConfigurationDetail("checkpoint", checkpoint);
        return PipelineProvider.INSTANCE.getChangeEventHandler(handlerId).getInstance(handlerConfig);
    }

    /**
     * Either value may be null; the payload is a HashMap, which accepts null values.
     */
    private ChangeEvent<Map<String, Object>> event(Object value, Object checkpoint) {
        ChangeEvent<Map<String, Object>> changeEvent = new ChangeEvent<>();
        changeEvent.setPayload(new HashMap<>());
        changeEvent.getPayload().put("$$val", value);
        changeEvent.getPayload().put("$$cp_val", checkpoint);
        return changeEvent;
    }

    @Test
    void checkpointWriterWritesTextAsStringAndMapAsTheWholeHash() throws Exception {
        // A text checkpoint is stored with SET as a plain string.
        stage("REDIS_CHECKPOINT_WRITER", id + ":text").onEvent(event(null, "2.5"), 0, true);
        ChangeEventHandler checkpointWriter = stage("REDIS_CHECKPOINT_WRITER", id + ":map");
        checkpointWriter.onEvent(event(null, Map.of("snapshot", "true", "lsn", "41")), 0, true);
        // The second map replaces the first whole: "snapshot" is gone afterwards, not merged with
        // the new fields.
        checkpointWriter.onEvent(event(null, Map.of("lsn", "42", "txId", "7")), 1, true);
        assertEquals("2.5", redis.get(id + ":text"));
        assertEquals(Map.of("lsn", "42", "txId", "7"), redis.hgetall(id + ":map"));
    }

    @Test
    void hashWriterKeysTheRowByItsKeyColumnsDropsNullColumnsAndDeleteRemovesIt() throws Exception {
        // As RDBEventProducer sets the key flags from the table's primary key (here id and item).
        MapperProvider.INSTANCE.getTableConfig("test.orders").getMapper().getColumns()
                .forEach(column -> column.setKey(!column.getSrc().equals("qty")));
        // The orders key falls outside the test prefix, so a time-based id keeps it apart from
        // other runs.
        String orderId = String.valueOf(System.nanoTime());
        ChangeEventHandler hashWriter = stage("REDIS_HASH_WRITER", null);

        // id and item are key columns, so the key is orders:<orderId>:pen; qty is stored as a
        // field only.
        hashWriter.onEvent(event(new Operation().withSchema("test").withTable("orders").withType(OperationType.C)
                .withCols(new Cols().withCol(new Col().withName("id").withValue(orderId))
                        .withCol(new Col().withName("item").withValue("pen")).withCol(new Col().withName("qty").withValue("3"))), null), 0, true);
        assertEquals(Map.of("id", orderId, "item", "pen", "qty", "3"), redis.hgetall("orders:" + orderId + ":pen"));
        // An insert carries no column for a null value: the mapped column missing from it loses its field.
        hashWriter.onEvent(event(new Operation().withSchema("test").withTable("orders").withType(OperationType.C)
                .withCols(new Cols().withCol(new Col().withName("id").withValue(orderId)).withCol(new Col().withName("item").withValue("pen"))), null), 0, true);
        // qty is mapped but absent from this insert, so its field is removed with HDEL after the
        // HSET.
        assertEquals(Map.of("id", orderId, "item", "pen"), redis.hgetall("orders:" + orderId + ":pen"));

        // A delete's key values come from the before values, giving the same key as the insert.
        hashWriter.onEvent(event(new Operation().withSchema("test").withTable("orders").withType(OperationType.D)
                .withCols(new Cols().withCol(new Col().withName("id").withBefore(orderId))
                        .withCol(new Col().withName("item").withBefore("pen"))), null), 0, true);
        assertEquals(0, redis.exists("orders:" + orderId + ":pen"));
    }
}
