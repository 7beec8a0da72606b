/*
 * Reads a checkpoint kept as a Redis hash and returns all of its field-value pairs.
 */
package com.milerel.connect.redis.checkpoint;

import com.milerel.connect.core.CheckpointReader;
import com.milerel.connect.core.config.model.CheckpointConfig;

import java.util.Map;

public class HashCheckpointReader extends BaseCheckpointReader<Map<String, String>> {

    @Override
    public String getId() {
        return "HASH_CHECKPOINT_READER";
    }

    @Override
    public CheckpointReader getInstance(CheckpointConfig checkpointConfig) {
        // Builds and initialises a fresh reader from the given config instead of configuring this
        // one.
        HashCheckpointReader checkpointReader = new HashCheckpointReader();
        checkpointReader.init(checkpointConfig);
        return checkpointReader;
    }

    @Override
    public Map<String, String> getCheckpoint() {
        // A missing key gives an empty map rather than null.
        return redisCommands.hgetall(checkpoint);
    }
}
