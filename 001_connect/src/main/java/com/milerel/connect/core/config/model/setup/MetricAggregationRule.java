package com.milerel.connect.core.config.model.setup;

/**
 * One aggregation applied to a metric key.
 */
public class MetricAggregationRule {
    private String key;

    /**
     * Name of a function to aggregate events (sum, min, max, etc)
     */
    private String aggregation;

    /**
     * Duration (in minutes) of a time bucket for aggregation
     */
    private double timeBucketInMins;

    public String getKey() {
        return key;
    }

    public String getAggregation() {
        return aggregation;
    }

    public double getTimeBucketInMins() {
        return timeBucketInMins;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setAggregation(String aggregation) {
        this.aggregation = aggregation;
    }

    public void setTimeBucketInMins(double timeBucketInMins) {
        this.timeBucketInMins = timeBucketInMins;
    }
}
