package com.milerel.connect.core;

import com.milerel.connect.core.config.model.CheckpointConfig;

/**
 * Reads back the checkpoint that a job's stages wrote, so a restarted job resumes from it.
 */
public interface CheckpointReader<T> {

    String getId();

    /**
     * Called on the registered reader to get one bound to this config.
     */
    CheckpointReader<T> getInstance(CheckpointConfig checkpointConfig);

    T getCheckpoint();
}
