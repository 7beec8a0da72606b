/*
 * Scans each job id in the config set and requeues any job that has no heartbeat key and is not
 * already marked UNASSIGNED. For each job it sends the heartbeat GET and the owner HGET
 * asynchronously, then waits on them. A requeue is one MULTI/EXEC transaction that appends the id
 * to the job stream and sets the owner to UNASSIGNED. Errors are caught per job, so one failing
 * job does not end the scan, and run logs anything that escapes reapJobs so the schedule keeps
 * going.
 */
package com.milerel.connect.redis;

import com.milerel.connect.core.JobManager;
import com.milerel.connect.core.config.ConnectConfig;
import com.milerel.connect.core.config.model.JobManagerConfig;

import io.lettuce.core.RedisFuture;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.async.RedisAsyncCommands;
import io.lettuce.core.api.sync.RedisCommands;

import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Puts staged jobs that have no live heartbeat back on the job stream, owned by no one. Its
 * transactions run on a connection of its own.
 */
public class JobReaperImpl implements Runnable {

    private static final Logger STARTUPLOGGER = LoggerFactory.getLogger("startup");

    protected Set<String> jobConfigs;
    protected final RedisCommands<String, String> syncCommands;
    protected final RedisAsyncCommands<String, String> asyncCommands;
    protected final JobManagerConfig jobManagerConfig;

    public JobReaperImpl(JobManager jobManager) {
        jobManagerConfig = ((JobManagerImpl) jobManager).getConfig();
        // MULTI state belongs to a Redis connection, so on a shared connection, commands sent by
        // other threads would be queued into this transaction.
        StatefulRedisConnection<String, String> redisConnection = RedisConnectionProvider.getNewRedisConnection(jobManagerConfig.getConnectionId());
        syncCommands = redisConnection.sync();
        asyncCommands = redisConnection.async();
    }

    @Override
    public void run() {
        try {
            reapJobs();
        } catch (Exception e) {
            STARTUPLOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e), ExceptionUtils.getRootCauseStackTrace(e));
        }
    }

    public void reapJobs() {
        // Re-read on each pass, so jobs staged between passes are covered.
        jobConfigs = syncCommands.smembers(jobManagerConfig.getJobConfigSet());
        for (String jobConfig : jobConfigs) {
            try {
                // Both requests are sent before either one is awaited, so their round trips
                // overlap; the owner result is awaited only when there is no heartbeat.
                RedisFuture<String> heartbeatValueFuture = asyncCommands.get(jobManagerConfig.getJobHeartBeatKeyPrefix() + jobConfig);
                RedisFuture<String> jobOwnerFuture = asyncCommands.hget(jobConfig, ConnectConfig.INSTANCE.getJobOwnerKey());
                String heartbeatValue = heartbeatValueFuture.get();
                // A live heartbeat means the job is running. An UNASSIGNED owner means it was
                // already requeued and is waiting to be claimed, so a second pass does not add it
                // to the stream again.
                if (heartbeatValue != null) {
                    STARTUPLOGGER.info("Job : {} is running  heartbeat : {}", jobConfig, heartbeatValue);
                } else if ("UNASSIGNED".equals(jobOwnerFuture.get())) {
                    STARTUPLOGGER.info(" Job : {} Not running, status is UNASSIGNED", jobConfig);
                } else {
                    // EXEC applies the XADD and HSET together, so a job is never queued without
                    // its owner being reset, or the other way round.
                    syncCommands.multi();
                    syncCommands.xadd(jobManagerConfig.getJobStream(), "jobId", jobConfig);
                    syncCommands.hset(jobConfig, ConnectConfig.INSTANCE.getJobOwnerKey(), "UNASSIGNED");
                    syncCommands.exec();
                    STARTUPLOGGER.info("Job : {} Not running, status set to UNASSIGNED", jobConfig);
                }
            } catch (Exception e) {
                STARTUPLOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e), ExceptionUtils.getRootCauseStackTrace(e));
            }
        }
    }
}
