/*
 * Stand-in for the time series client's key information: its maker's client is not served, and
 * this machine's Redis has no time series module. See RedisTimeSeries.
 */
package com.milerel.redistimeseries.information;

import java.util.Map;

/**
 * What is kept about a series: retentionTime, label:NAME and rule:DEST_KEY fields.
 */
public class Info {

    private final Map<String, String> properties;

    public Info(Map<String, String> properties) {
        this.properties = properties;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }
}
