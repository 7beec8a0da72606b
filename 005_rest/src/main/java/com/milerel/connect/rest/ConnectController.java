/*
 * Serves GET /connect/api/v1/jobs: on each request it rereads configuration, picks a job store
 * name, and returns that store's job list as the response body.
 */
package com.milerel.connect.rest;

import com.milerel.connect.core.JobManager;
import com.milerel.connect.core.JobManagerProvider;
import com.milerel.connect.core.model.JobInfo;
import com.milerel.connect.utils.PropertiesReader;

import java.util.List;
import java.util.Properties;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/connect/api/v1")
public class ConnectController
{
    @GetMapping("/jobs")
    private List<JobInfo> getJobs() {
        Properties properties = PropertiesReader.readCDCProperties();
        // A JOB_MANAGEMENT_STORE system property overrides the configured store
        String jobManagementStore = System.getProperty("JOB_MANAGEMENT_STORE", properties.getProperty("JobManagementStore"));
        // The name is null when neither the system property nor the configured key is set, and it
        // is passed on unchanged.
        JobManager jobManager = JobManagerProvider.INSTANCE.getJobManager(jobManagementStore);
        return jobManager.getJobInfo();
    }
}
