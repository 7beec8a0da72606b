package com.milerel.connect.core.config.model;

import lombok.Data;

/**
 * Names a heartbeat key and how long, in milliseconds, it lives.
 */
@Data
public class HeartBeatConfig {

    private String key;

    /**
     * Expiry of a heartbeat key, in milliseconds.
     */
    private long expiry;
}
