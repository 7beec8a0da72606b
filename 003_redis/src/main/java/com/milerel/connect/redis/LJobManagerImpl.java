package com.milerel.connect.redis;

import com.milerel.connect.core.config.ConnectConfig;

import java.util.concurrent.TimeUnit;

/**
 * Job manager whose pending-job queue is a Redis list rather than a stream.
 */
public class LJobManagerImpl extends JobManagerImpl {

    @Override
    public String getJobManagementStore() {
        return "RedisList";
    }

    @Override
    public void start() {

        // Heartbeat checks and reaping only run when job management is enabled, but claiming
        // always runs.
        if (ConnectConfig.INSTANCE.isJobManagementEnabled()) {

            // First stage will be heartbeat monitoring to control our own jobs
            JOB_MANAGEMENT_EXECUTOR.scheduleAtFixedRate(this, config.getInitialDelay(), config.getJobHeartbeatCheckInterval(), TimeUnit.MILLISECONDS);

            // Second stage will be orphaned jobs
            JOB_MANAGEMENT_EXECUTOR.scheduleAtFixedRate(new LJobReaperImpl(this), config.getInitialDelay(), config.getJobHeartbeatCheckInterval(), TimeUnit.MILLISECONDS);

        }

        // Third stage will be looking for unclaimed jobs
        jobClaimer = new LJobClaimerImpl(this);
        // The claimer starts after both the manager delay and the claimer's own delay have passed,
        // which gives the heartbeat and reaper stages a head start.
        JOB_MANAGEMENT_EXECUTOR.scheduleAtFixedRate(jobClaimer, config.getInitialDelay() + config.getJobClaimerConfig().getInitialDelay(), config.getJobClaimerConfig().getClaimInterval(), TimeUnit.MILLISECONDS);

    }

    @Override
    protected void addToQueue (String jobId) {
        // Appends to the tail, so claimers that read from index 0 pick up the oldest jobs first.
        redisConnection.sync().rpush(config.getJobStream(), jobId);
    }



}
