/*
 * Job description that adds an id, a type, and nested producer and pipeline settings to the
 * BaseConfig fields.
 */
package com.milerel.connect.core.config.model;

public class JobConfig extends BaseConfig  {

    private String jobId;

    /**
     * Starts as "STREAMING", so a job whose type is never set keeps that value. setJobType can
     * replace it with any string, including null.
     */
    private String jobType = "STREAMING";

    private ProducerConfig producerConfig;

    private PipelineConfig pipelineConfig;


    public String getJobId() {
        return jobId;
    }

    public String getJobType() {
        return jobType;
    }

    public ProducerConfig getProducerConfig() {
        return producerConfig;
    }

    public PipelineConfig getPipelineConfig() {
        return pipelineConfig;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public void setProducerConfig(ProducerConfig producerConfig) {
        this.producerConfig = producerConfig;
    }

    public void setPipelineConfig(PipelineConfig pipelineConfig) {
        this.pipelineConfig = pipelineConfig;
    }
}
