package com.milerel.connect.core.config.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.milerel.connect.core.config.ConnectConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Every key a config class does not name lands in configurationDetails, and is written back out
 * beside the named ones.
 */
public class BaseConfig {

    private final Map<String, Object> configurationDetails = new HashMap<>();

    /**
     * Jackson calls this for every key without a matching property, so named fields like handlerId
     * never land here.
     */
    @JsonAnySetter
    public void setConfigurationDetail(String key, Object value) {
        configurationDetails.put(key, value);
    }

    @JsonAnyGetter
    public Map<String, Object> getConfigurationDetails() {
        // Returns the live map, so changes made through it are serialised too.
        return configurationDetails;
    }

    public Object getValue(String key, Object defaultValue) {
        return configurationDetails.getOrDefault(key, defaultValue);
    }

    public String getStringValue(String key, String defaultValue) {
        Object value = configurationDetails.get(key);
        // A non-null value of any type is read as its toString, so 42 gives "42".
        return value == null ? defaultValue : value.toString();
    }

    /**
     * Parsed as ConnectConfig.getBooleanValue does: only a Boolean true or the text "true" is true.
     */
    public Boolean getBooleanValue(String key, Boolean defaultValue) {
        return ConnectConfig.INSTANCE.getBooleanValue(configurationDetails, key, defaultValue);
    }

    /**
     * Parsed from toString as ConnectConfig.getIntValue does, so "42" gives 42.
     */
    public int getIntegerValue(String key, int defaultValue) {
        return ConnectConfig.INSTANCE.getIntValue(configurationDetails, key, defaultValue);
    }
}
