/*
 * Named job entry with a config string and a map of extra string values. Through Jackson's
 * any-setter, each JSON property with no matching property lands in variables. The any-getter
 * writes those entries back out as top-level properties.
 */
package com.milerel.connect.core.config.model.setup;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.HashMap;
import java.util.Map;

public class JobConfig {
    public String name;

    public String config;

    private Map<String, String> variables = new HashMap<>();

    @JsonAnyGetter
    public Map<String, String> variables() {
        return variables;
    }

    @JsonAnySetter
    public void setConnections(String name, String value) {
        this.variables.put(name, value);
    }

    /**
     * Looks up one extra value by key and returns null when that key was never read in.
     */
    public String getConfig(String name) {
        return this.variables.get(name);
    }

    public String getName() {
        return name;
    }

    public String getConfig() {
        return config;
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public void setVariables(Map<String, String> variables) {
        this.variables = variables;
    }
}
