/*
 * Stores job definitions in Redis and schedules claim, heartbeat and reap work on one shared
 * thread pool. The constructor takes its config from the global ConnectConfig and a shared
 * connection for that config's connection id. start must run before run() does anything useful,
 * because start creates the claimer whose running jobs run() beats. setupJobConfig writes a job's
 * hash, adds its id to the config set and queues it on the job stream, and getJobInfo reads the
 * set and hashes back. The reaper and claimer get this instance and read its config through
 * getConfig.
 */
package com.milerel.connect.redis;

import com.milerel.connect.core.JobManager;
import com.milerel.connect.core.config.ConnectConfig;
import com.milerel.connect.core.config.model.JobManagerConfig;
import com.milerel.connect.core.model.JobInfo;

import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job manager whose pending-job queue is a Redis stream read through a consumer group. As a
 * Runnable it is the heartbeat of the jobs this connector runs.
 */
public class JobManagerImpl implements JobManager, Runnable {

    private static final Logger STARTUPLOGGER = LoggerFactory.getLogger("startup");

    protected final JobManagerConfig config;
    protected final StatefulRedisConnection<String, String> redisConnection;
    /**
     * One pool runs up to three fixed-rate tasks (heartbeat, reaper and claimer), so the
     * configured thread count bounds how many of them run at once.
     */
    protected final ScheduledExecutorService JOB_MANAGEMENT_EXECUTOR;
    /**
     * Null until start() runs or a caller assigns it; run() beats the keys of its runningJobs.
     */
    protected JobClaimerImpl jobClaimer;

    public JobManagerImpl() {
        config = ConnectConfig.INSTANCE.getJobManagerConfig();
        redisConnection = RedisConnectionProvider.getConnection(config.getConnectionId());
        JOB_MANAGEMENT_EXECUTOR = Executors.newScheduledThreadPool(config.getNumManagementThreads());
    }

    @Override
    public String getJobManagementStore() {
        return "RedisStream";
    }

    @Override
    public void start() {

        // With job management disabled, only the claimer is scheduled, and no heartbeat or reap
        // task runs.
        if (ConnectConfig.INSTANCE.isJobManagementEnabled()) {
            JOB_MANAGEMENT_EXECUTOR.scheduleAtFixedRate(this, config.getInitialDelay(), config.getJobHeartbeatCheckInterval(), TimeUnit.MILLISECONDS);
            JOB_MANAGEMENT_EXECUTOR.scheduleAtFixedRate(new JobReaperImpl(this), config.getInitialDelay(), config.getJobHeartbeatCheckInterval(), TimeUnit.MILLISECONDS);
        }

        jobClaimer = new JobClaimerImpl(this);
        // The claimer's first run waits both delays: for example 1000 ms plus 500 ms gives a first
        // claim at 1500 ms, and later runs follow every claim interval.
        JOB_MANAGEMENT_EXECUTOR.scheduleAtFixedRate(jobClaimer, config.getInitialDelay() + config.getJobClaimerConfig().getInitialDelay(), config.getJobClaimerConfig().getClaimInterval(), TimeUnit.MILLISECONDS);
    }

    /**
     * Renews the heartbeat of every job this connector runs.
     */
    @Override
    public void run() {
        // Any exception is logged here, including one from a null claimer before start. An
        // exception escaping run would cancel all later runs of a scheduleAtFixedRate task.
        try {
            jobClaimer.runningJobs.keySet().forEach(jobClaimer::beat);
        } catch (Exception e) {
            STARTUPLOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e), ExceptionUtils.getRootCauseStackTrace(e));
        }
    }

    @Override
    public void setupJobConfig(String jobId, Map<String, String> jobInfo) {
        RedisCommands<String, String> syncCommands = redisConnection.sync();
        // The hash and the config set entry are written before the id is queued, so the job's
        // config exists by the time its id is on the stream.
        syncCommands.hset(jobId, jobInfo);
        syncCommands.sadd(config.getJobConfigSet(), jobId);
        addToQueue(jobId);
    }

    protected void addToQueue(String jobId) {
        // XADD with an auto id appends a new entry on each call, so queuing the same job twice
        // gives two entries.
        redisConnection.sync().xadd(config.getJobStream(), "jobId", jobId);
    }

    @Override
    public List<JobInfo> getJobInfo() {
        RedisCommands<String, String> syncCommands = redisConnection.sync();
        List<JobInfo> jobInfoList = new ArrayList<>();
        // For a set member with no hash, hgetall yields an empty map, and the JobInfo then has
        // only its id set.
        for (String jobId : syncCommands.smembers(config.getJobConfigSet())) {
            Map<String, String> jobHash = syncCommands.hgetall(jobId);
            JobInfo jobInfo = new JobInfo();
            jobInfo.setJobId(jobId);
            jobInfo.setJobConfig(jobHash.get(ConnectConfig.INSTANCE.getJobConfigKey()));
            jobInfo.setJobOwner(jobHash.get(ConnectConfig.INSTANCE.getJobOwnerKey()));
            jobInfo.setJobVariables(jobHash.get(ConnectConfig.INSTANCE.getJobVariablesKey()));
            jobInfoList.add(jobInfo);
        }
        return jobInfoList;
    }

    public JobManagerConfig getConfig() {
        return config;
    }
}
