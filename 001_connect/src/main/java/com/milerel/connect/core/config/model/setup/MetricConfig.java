/*
 * Metric settings: a retention in hours, a connection id and a list of per-key MetricKey entries,
 * held in plain fields with unchecked accessors.
 */
package com.milerel.connect.core.config.model.setup;

import java.util.List;

public class MetricConfig {

    private double retentionInHours;

    private String connectionId;

    /**
     * Returned as stored, with no copy.
     */
    private List<MetricKey> keys;

    public double getRetentionInHours() {
        return retentionInHours;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public List<MetricKey> getKeys() {
        return keys;
    }

    public void setRetentionInHours(double retentionInHours) {
        this.retentionInHours = retentionInHours;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public void setKeys(List<MetricKey> keys) {
        this.keys = keys;
    }
}
