/*
 * Reads a checkpoint kept as a Redis list, returning the list stored under the inherited
 * checkpoint key.
 */
package com.milerel.connect.redis.checkpoint;

import com.milerel.connect.core.CheckpointReader;
import com.milerel.connect.core.config.model.CheckpointConfig;

import java.util.List;

public class CappedListCheckpointReader extends BaseCheckpointReader<List<String>> {

    @Override
    public String getId() {
        return "CAPPED_LIST_CP_READER";
    }

    @Override
    public CheckpointReader<List<String>> getInstance(CheckpointConfig checkpointConfig) {
        CappedListCheckpointReader checkpointReader = new CappedListCheckpointReader();
        checkpointReader.init(checkpointConfig);
        return checkpointReader;
    }

    @Override
    public List<String> getCheckpoint() {
        // Indices 0 and -1 span the first through last element, so the whole list comes back; a
        // missing key yields an empty list.
        return redisCommands.lrange(checkpoint, 0, -1);
    }
}
