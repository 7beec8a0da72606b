/*
 * One metric key with its own retention in hours, a label map and a list of aggregation rules.
 * Each rule names a function and a time bucket in minutes.
 */
package com.milerel.connect.core.config.model.setup;

import java.util.List;
import java.util.Map;

public class MetricKey {
    private String key;

    /**
     * Stored as a double, so fractional hours such as 0.5 are kept. It is 0 when unset.
     */
    private double retentionInHours;

    private Map<String, String> labels;

    private List<MetricAggregationRule> rules;

    public String getKey() {
        return key;
    }

    public double getRetentionInHours() {
        return retentionInHours;
    }

    public Map<String, String> getLabels() {
        return labels;
    }

    public List<MetricAggregationRule> getRules() {
        return rules;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setRetentionInHours(double retentionInHours) {
        this.retentionInHours = retentionInHours;
    }

    public void setLabels(Map<String, String> labels) {
        this.labels = labels;
    }

    public void setRules(List<MetricAggregationRule> rules) {
        this.rules = rules;
    }
}
