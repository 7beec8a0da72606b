/*
 * Reads a numeric checkpoint stored as a Redis string and hands it back as a Double.
 */
package com.milerel.connect.redis.checkpoint;

import com.milerel.connect.core.CheckpointReader;
import com.milerel.connect.core.config.model.CheckpointConfig;

public class ScoredValueCheckpointReader extends BaseCheckpointReader<Double> {

    @Override
    public String getId() {
        return "SCORED_VALUE_CP_READER";
    }

    @Override
    public CheckpointReader<Double> getInstance(CheckpointConfig checkpointConfig) {
        ScoredValueCheckpointReader checkpointReader = new ScoredValueCheckpointReader();
        checkpointReader.init(checkpointConfig);
        return checkpointReader;
    }

    @Override
    public Double getCheckpoint() {
        String value = (String) redisCommands.get(checkpoint);
        Double score = null;
        // A missing key leaves the score null, so callers can tell "no checkpoint" from 0.0;
        // stored text that is not a number makes parseDouble throw NumberFormatException.
        if (value != null) {
            score = Double.parseDouble(value);
        }
        return score;
    }
}
