package com.milerel.connect.core;

import com.milerel.connect.core.model.JobInfo;

import java.util.List;
import java.util.Map;

/**
 * Claims, heart-beats and reaps jobs in one job management store, found by that store's name.
 */
public interface JobManager {

    void start();

    /**
     * The name JobManagerProvider keys this manager by; the launcher looks it up with the
     * configured store.
     */
    String getJobManagementStore();

    /**
     * Stages a job: its hash of jobConfig, jobOwner and jobVariables, the config set, and the queue.
     */
    void setupJobConfig(String jobId, Map<String, String> jobInfo);

    List<JobInfo> getJobInfo();
}
