package com.milerel.connect.rdb.checkpoint;

import com.milerel.connect.core.CheckpointReader;
import com.milerel.connect.core.config.model.CheckpointConfig;
import com.milerel.connect.redis.checkpoint.HashCheckpointReader;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.connect.storage.OffsetStorageReader;

/**
 * Reads a job's hash checkpoint, as text, and hands it to a Debezium connector as its offsets:
 * whole numbers become Long and true/false become Boolean again. A job has one partition, so
 * whatever partition is asked for gets the one checkpoint; no checkpoint gives no offsets.
 */
public class RDBCheckpointReader extends HashCheckpointReader implements OffsetStorageReader {

    @Override
    public String getId() {
        return "RDB_CHECKPOINT_READER";
    }

    @Override
    public CheckpointReader getInstance(CheckpointConfig checkpointConfig) {
        RDBCheckpointReader checkpointReader = new RDBCheckpointReader();
        checkpointReader.init(checkpointConfig);
        return checkpointReader;
    }

    @Override
    public <T> Map<String, Object> offset(Map<String, T> partition) {
        Map<String, String> checkpointValues = getCheckpoint();
        // Nothing stored yet means no offsets, so the connector starts as if new.
        if (checkpointValues.isEmpty()) {
            return null;
        }
        Map<String, Object> offset = new HashMap<>();
        checkpointValues.forEach((k, v) -> {
            // Only whole numbers with an optional minus sign become Long: "42" and "-7" do, while
            // "4.2" stays a String.
            if (v.matches("-?\\d+")) {
                offset.put(k, Long.valueOf(v));
            } else if (v.equals("true") || v.equals("false")) {
                offset.put(k, Boolean.valueOf(v));
            } else {
                offset.put(k, v);
            }
        });
        return offset;
    }

    @Override
    public <T> Map<Map<String, T>, Map<String, Object>> offsets(Collection<Map<String, T>> partitions) {
        Map<Map<String, T>, Map<String, Object>> offsets = new HashMap<>();
        // Every partition maps to the same checkpoint, which is read again for each one.
        partitions.forEach(partition -> offsets.put(partition, offset(partition)));
        return offsets;
    }
}
