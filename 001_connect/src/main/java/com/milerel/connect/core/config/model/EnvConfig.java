package com.milerel.connect.core.config.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * The connections of env.yml, each a map of settings under its id.
 */
@Data
public class EnvConfig {

    private Map<String, Map<String, Object>> connections = new HashMap<>();

    public Map<String, Object> getConnection(String connectionId) {
        // Returns null for a connection id that env.yml does not define.
        return connections.get(connectionId);
    }
}
