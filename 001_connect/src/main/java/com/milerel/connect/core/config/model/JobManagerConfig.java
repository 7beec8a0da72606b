/*
 * Settings for a job manager: a connection id, a job type id, the names of a job stream and two
 * sets, timing values, a thread count, heart beat options, a nested claimer configuration and a
 * list of metrics reporter names. Every field is a plain value with a getter and setter and no
 * validation, so unset numbers read as 0 and unset references read as null.
 */
package com.milerel.connect.core.config.model;

import java.util.List;

public class JobManagerConfig {

    private String connectionId;

    private String jobTypeId;

    /**
     * The stream and set names are kept as plain strings. Nothing here checks that they are
     * present or distinct from each other.
     */
    private String jobStream;

    private String jobConfigSet;

    private String completedJobsSet;

    /**
     * Initial delay before the job manager starts running
     */
    private long initialDelay;

    /**
     * Stored as an int without checks, so 0 or a negative count is kept as given.
     */
    private int numManagementThreads;

    /**
     * Kept separately from jobHeartBeatKeyPrefix and jobHeartbeatCheckInterval, which are their
     * own fields. It is null unless set.
     */
    private HeartBeatConfig heartBeatConfig;

    private String jobHeartBeatKeyPrefix;

    /**
     * Interval at which the heart beats of the jobs are checked
     */
    private long jobHeartbeatCheckInterval;

    /**
     * Null unless set, so callers must check it before reading claim interval, batch size or other
     * claimer values.
     */
    private JobClaimerConfig jobClaimerConfig;

    /**
     * The list reference is stored and returned as is, with no copy. Changes made through the list
     * that getMetricsReporter returns therefore reach this config.
     */
    private List<String> metricsReporter;

    public String getConnectionId() {
        return connectionId;
    }

    public String getJobTypeId() {
        return jobTypeId;
    }

    public String getJobStream() {
        return jobStream;
    }

    public String getJobConfigSet() {
        return jobConfigSet;
    }

    public String getCompletedJobsSet() {
        return completedJobsSet;
    }

    public long getInitialDelay() {
        return initialDelay;
    }

    public int getNumManagementThreads() {
        return numManagementThreads;
    }

    public HeartBeatConfig getHeartBeatConfig() {
        return heartBeatConfig;
    }

    public String getJobHeartBeatKeyPrefix() {
        return jobHeartBeatKeyPrefix;
    }

    public long getJobHeartbeatCheckInterval() {
        return jobHeartbeatCheckInterval;
    }

    public JobClaimerConfig getJobClaimerConfig() {
        return jobClaimerConfig;
    }

    public List<String> getMetricsReporter() {
        return metricsReporter;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public void setJobTypeId(String jobTypeId) {
        this.jobTypeId = jobTypeId;
    }

    public void setJobStream(String jobStream) {
        this.jobStream = jobStream;
    }

    public void setJobConfigSet(String jobConfigSet) {
        this.jobConfigSet = jobConfigSet;
    }

    public void setCompletedJobsSet(String completedJobsSet) {
        this.completedJobsSet = completedJobsSet;
    }

    public void setInitialDelay(long initialDelay) {
        this.initialDelay = initialDelay;
    }

    public void setNumManagementThreads(int numManagementThreads) {
        this.numManagementThreads = numManagementThreads;
    }

    public void setHeartBeatConfig(HeartBeatConfig heartBeatConfig) {
        this.heartBeatConfig = heartBeatConfig;
    }

    public void setJobHeartBeatKeyPrefix(String jobHeartBeatKeyPrefix) {
        this.jobHeartBeatKeyPrefix = jobHeartBeatKeyPrefix;
    }

    public void setJobHeartbeatCheckInterval(long jobHeartbeatCheckInterval) {
        this.jobHeartbeatCheckInterval = jobHeartbeatCheckInterval;
    }

    public void setJobClaimerConfig(JobClaimerConfig jobClaimerConfig) {
        this.jobClaimerConfig = jobClaimerConfig;
    }

    public void setMetricsReporter(List<String> metricsReporter) {
        this.metricsReporter = metricsReporter;
    }
}
