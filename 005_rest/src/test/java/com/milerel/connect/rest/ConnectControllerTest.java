/*
 * Stages one job through the RedisStream job manager under test keys for the job stream and config
 * set. It then calls the endpoint through a standalone MockMvc twice, first with no store property
 * and then with JOB_MANAGEMENT_STORE set to RedisList, and expects the same single job both times.
 * Finally it clears the property and deletes the job hash, stream and config set.
 */
package com.milerel.connect.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.milerel.connect.core.JobManagerProvider;
import com.milerel.connect.core.config.ConnectConfig;
import com.milerel.connect.core.config.model.JobManagerConfig;
import com.milerel.connect.core.model.JobInfo;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.sync.RedisCommands;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * GET /connect/api/v1/jobs lists the jobs staged in the store that cdc.properties or
 * JOB_MANAGEMENT_STORE names.
 */
class ConnectControllerTest {

    @Test
    void listsTheStagedJobsOfEachStore() throws Exception {
        // Points the job manager config from ConnectConfig at test keys before the job is staged
        // and listed.
        JobManagerConfig config = ConnectConfig.INSTANCE.getJobManagerConfig();
        config.setJobStream("connect-test-a:rest:stream");
        config.setJobConfigSet("connect-test-a:rest:config");
        String jobId = "connect-test-a:rest:job";
        Map<String, String> jobHash = Map.of("jobConfig", "sortedSetJob.yml", "jobOwner", "UNASSIGNED", "jobVariables", "{\"source\":\"s\"}");
        JobManagerProvider.INSTANCE.getJobManager("RedisStream").setupJobConfig(jobId, jobHash);
        MockMvc mockMvc = MockMvcBuilders.standaloneSetup(new ConnectController()).build();
        try {
            // null leaves the property unset, so the first pass uses the store cdc.properties
            // names.
            for (String store : new String[] {null, "RedisList"}) {
                if (store != null) {
                    System.setProperty("JOB_MANAGEMENT_STORE", store);
                }
                String body = mockMvc.perform(MockMvcRequestBuilders.get("/connect/api/v1/jobs")).andReturn().getResponse().getContentAsString();
                JobInfo[] jobs = new ObjectMapper().readValue(body, JobInfo[].class);
                // The body is the failure message, so a failing run shows the full response.
                assertEquals(1, jobs.length, body);
                assertEquals(List.of(jobId, "sortedSetJob.yml", "UNASSIGNED", "{\"source\":\"s\"}"),
                        List.of(jobs[0].getJobId(), jobs[0].getJobConfig(), jobs[0].getJobOwner(), jobs[0].getJobVariables()));
            }
        } finally {
            // Cleared first, so later tests in the same JVM do not read RedisList as the store.
            System.clearProperty("JOB_MANAGEMENT_STORE");
            // A separate client, built from the redisUrl of the config's connection, does the
            // cleanup.
            RedisCommands<String, String> redis = RedisClient.create(
                    (String) ConnectConfig.INSTANCE.getEnvConfig().getConnection(config.getConnectionId()).get("redisUrl")).connect().sync();
            redis.del(jobId, config.getJobStream(), config.getJobConfigSet());
        }
    }
}
