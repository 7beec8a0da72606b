/*
 * Mutable settings for a job claimer: two timing values, a nested heart beat configuration, a job
 * limit, a consumer group name and a batch size. Setters store values without checks, so unset
 * numbers stay 0 and unset references stay null.
 */
package com.milerel.connect.core.config.model;

public class JobClaimerConfig {

    /**
     * No unit or lower bound is enforced here, so 0 or a negative value is kept as given.
     */
    private long claimInterval;

    private long initialDelay;

    /**
     * Null until setHeartBeatConfig is called, so code reading getHeartBeatConfig must handle
     * null.
     */
    private HeartBeatConfig heartBeatConfig;

    /**
     * Maximum number of jobs that the connector can process
     */
    private int maxNumberOfJobs;

    /**
     * Name of the consumer group to be used by this claimer
     */
    private String consumerGroup;

    /**
     * Defaults to 0 when never set.
     */
    private int batchSize;

    public long getClaimInterval() {
        return claimInterval;
    }

    public long getInitialDelay() {
        return initialDelay;
    }

    public HeartBeatConfig getHeartBeatConfig() {
        return heartBeatConfig;
    }

    public int getMaxNumberOfJobs() {
        return maxNumberOfJobs;
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public int getBatchSize() {
        return batchSize;
    }


    public void setClaimInterval(long claimInterval) {
        this.claimInterval = claimInterval;
    }

    public void setInitialDelay(long initialDelay) {
        this.initialDelay = initialDelay;
    }

    public void setHeartBeatConfig(HeartBeatConfig heartBeatConfig) {
        this.heartBeatConfig = heartBeatConfig;
    }

    public void setMaxNumberOfJobs(int maxNumberOfJobs) {
        this.maxNumberOfJobs = maxNumberOfJobs;
    }

    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }
}
