package com.milerel.connect.core.config.model;

import lombok.Data;

/**
 * Where a job's checkpoint is read from: the reader's id, its Redis connection and the key name.
 */
@Data
public class CheckpointConfig {

    private String providerId;

    private String connectionId;

    /**
     * Name of the key that the checkpoint is read from.
     */
    private String checkpoint;
}
