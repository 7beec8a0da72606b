/*
 * Reads a checkpoint stored as a plain Redis string value.
 */
package com.milerel.connect.redis.checkpoint;

import com.milerel.connect.core.CheckpointReader;
import com.milerel.connect.core.config.model.CheckpointConfig;

public class StringCheckpointReader extends BaseCheckpointReader<String> {
    @Override
    public String getId() {
        return "STRING_CHECKPOINT_READER";
    }

    @Override
    public CheckpointReader getInstance(CheckpointConfig checkpointConfig) {
        StringCheckpointReader checkpointReader = new StringCheckpointReader();
        checkpointReader.init(checkpointConfig);
        return checkpointReader;
    }

    @Override
    public String getCheckpoint() {
        // Returns the stored text unparsed, or null when the key does not exist.
        return (String) redisCommands.get(checkpoint);
    }
}
