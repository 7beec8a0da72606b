/*
 * Adds a handler identifier and a default formatter name to the BaseConfig fields, through plain
 * getters and setters that never check their values.
 */
package com.milerel.connect.core.config.model;

public class HandlerConfig extends BaseConfig {
    private String handlerId;

    private String defaultFormatter;


    public String getHandlerId() {
        return handlerId;
    }

    public String getDefaultFormatter() {
        return defaultFormatter;
    }


    public void setHandlerId(String handlerId) {
        this.handlerId = handlerId;
    }

    public void setDefaultFormatter(String defaultFormatter) {
        this.defaultFormatter = defaultFormatter;
    }
}
