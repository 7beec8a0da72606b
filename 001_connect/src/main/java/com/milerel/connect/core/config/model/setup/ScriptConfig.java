package com.milerel.connect.core.config.model.setup;

import lombok.Data;

/**
 * A Lua script that setup loads; its digest is stored under its name.
 */
@Data
public class ScriptConfig {

    private String name;

    /**
     * Id of the env.yml connection that the script is loaded into.
     */
    private String connectionId;

    private String location;
}
