/*
 * Finds jobs from the job config set whose heartbeat key is missing and puts them back on the
 * Redis list. Jobs without a heartbeat are also marked UNASSIGNED, unless they are already marked
 * that way. Each job is checked on its own, and an error on one job is logged without stopping the
 * others.
 */
package com.milerel.connect.redis;

import com.milerel.connect.core.JobManager;
import com.milerel.connect.core.config.ConnectConfig;

import io.lettuce.core.RedisFuture;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LJobReaperImpl extends JobReaperImpl {


    private static final Logger STARTUPLOGGER = LoggerFactory.getLogger("startup");

    public LJobReaperImpl(JobManager jobManager) {
        super(jobManager);
    }


    @Override
    public void reapJobs() {

        // Get list of jobs from config set
        jobConfigs = syncCommands.smembers(jobManagerConfig.getJobConfigSet());

        for (String jobConfig : jobConfigs) {

            try {

                // Both reads are sent before either is awaited, so they travel together; the owner
                // reply is only awaited when the heartbeat is missing.
                RedisFuture<String> heartbeatValueFuture = asyncCommands.get(jobManagerConfig.getJobHeartBeatKeyPrefix() + jobConfig);
                RedisFuture<String> jobOwnerFuture = asyncCommands.hget(jobConfig, ConnectConfig.INSTANCE.getJobOwnerKey());

                String heartbeatValue = heartbeatValueFuture.get();

                if (heartbeatValue == null) {

                    String jobOwner = jobOwnerFuture.get();

                    // A missing owner field also counts as not UNASSIGNED, so such a job is
                    // re-queued as well.
                    if (!"UNASSIGNED".equals(jobOwner)) {

                        // MULTI/EXEC applies the re-queue and the owner reset together. The
                        // UNASSIGNED mark keeps the next pass from queuing the same job again.
                        syncCommands.multi();

                        // Add job back to Redis LIST
                        syncCommands.rpush(jobManagerConfig.getJobStream(), jobConfig);
                        syncCommands.hset(jobConfig, ConnectConfig.INSTANCE.getJobOwnerKey(), "UNASSIGNED");

                        syncCommands.exec();

                        STARTUPLOGGER.info("Job : {} Not running, status set to UNASSIGNED", jobConfig);

                    } else {
                        STARTUPLOGGER.info(" Job : {} Not running, status is UNASSIGNED", jobConfig);
                    }

                } else {
                    STARTUPLOGGER.info("Job : {} is running  heartbeat : {}", jobConfig, heartbeatValue);
                }

            } catch (Exception e) {
                STARTUPLOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e), ExceptionUtils.getRootCauseStackTrace(e));

            }
        }

    }


}
