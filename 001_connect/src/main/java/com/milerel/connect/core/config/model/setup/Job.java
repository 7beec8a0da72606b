/*
 * Setup description of a job: a stream, a config set and a consumer group name, plus script
 * settings, metric settings and a list of JobConfig entries. With no import, JobConfig resolves to
 * the class in this setup package, not the one in the model package.
 */
package com.milerel.connect.core.config.model.setup;

import java.util.List;

public class Job {
    private String stream;
    private String configSet;
    private String consumerGroup;
    /**
     * These lists are stored by reference and returned without copying. They are null when absent.
     */
    private List<ScriptConfig> scriptConfig;
    private MetricConfig metrics;
    private List<JobConfig> jobConfig;

    public String getStream() {
        return stream;
    }

    public String getConfigSet() {
        return configSet;
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public List<ScriptConfig> getScriptConfig() {
        return scriptConfig;
    }

    public MetricConfig getMetrics() {
        return metrics;
    }

    public List<JobConfig> getJobConfig() {
        return jobConfig;
    }

    public void setStream(String stream) {
        this.stream = stream;
    }

    public void setConfigSet(String configSet) {
        this.configSet = configSet;
    }

    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public void setScriptConfig(List<ScriptConfig> scriptConfig) {
        this.scriptConfig = scriptConfig;
    }

    public void setMetrics(MetricConfig metrics) {
        this.metrics = metrics;
    }

    public void setJobConfig(List<JobConfig> jobConfig) {
        this.jobConfig = jobConfig;
    }
}
