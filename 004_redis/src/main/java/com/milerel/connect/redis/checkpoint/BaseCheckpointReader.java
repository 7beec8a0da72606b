package com.milerel.connect.redis.checkpoint;

import com.milerel.connect.core.CheckpointReader;
import com.milerel.connect.core.config.model.CheckpointConfig;
import com.milerel.connect.redis.RedisConnectionProvider;

import io.lettuce.core.api.sync.RedisCommands;

/**
 * A checkpoint reader over the Redis key that the checkpoint config names, on its connection.
 */
public abstract class BaseCheckpointReader<T> implements CheckpointReader<T> {

    protected RedisCommands redisCommands;
    protected String checkpoint;

    /**
     * Must run before any read: until it does, both fields are null. The checkpoint names the
     * Redis key that readers read.
     */
    public void init(CheckpointConfig checkpointConfig) {
        redisCommands = RedisConnectionProvider.getConnection(checkpointConfig.getConnectionId()).sync();
        checkpoint = checkpointConfig.getCheckpoint();
    }
}
