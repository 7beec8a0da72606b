/*
 * Claims queued job ids from a Redis list and starts them. Each run reads the front of the list
 * and takes a short-lived exclusive claim key for each id with SET NX PX. It then loads the job's
 * stored config and variables from the job hash, initializes the job, removes the id from the list
 * and records this claimant as owner. The limits, commands and claimant id come from
 * JobClaimerImpl fields.
 */
package com.milerel.connect.redis;

import com.milerel.connect.core.JobManager;
import com.milerel.connect.core.config.ConnectConfig;
import com.milerel.connect.core.config.model.JobConfig;

import io.lettuce.core.KeyValue;
import io.lettuce.core.SetArgs;

import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LJobClaimerImpl extends JobClaimerImpl {

    private static final Logger log = LoggerFactory.getLogger(LJobClaimerImpl.class);
    private static final Logger STARTUPLOGGER = LoggerFactory.getLogger("startup");

    public LJobClaimerImpl(JobManager jobManager) {
        super(jobManager);
    }


    @Override
    public void claimJob() {

        // Claims happen only while the claimed count is below the configured maximum; at or above
        // it the run does nothing.
        if (numJobsClaimed < jobManagerConfig.getJobClaimerConfig().getMaxNumberOfJobs()) {
            // Calculate available slots for processing new jobs
            int numJobSlotsLeft = jobManagerConfig.getJobClaimerConfig().getMaxNumberOfJobs() - numJobsClaimed;

            // The run limit is the smaller of the free slots and the batch size: a maximum of 10
            // with 7 claimed and a batch of 5 gives min(3, 5) = 3.
            int jobReadEntryCount = Math.min(numJobSlotsLeft, jobManagerConfig.getJobClaimerConfig().getBatchSize());
            int numClaimedThisRun = 0;

            // Read from Redis list
            List<String> jobList = syncCommands.lrange(jobManagerConfig.getJobStream(), 0, 500);

            if (jobList != null && jobList.size() > 0) {

                // Process each claimed job and spawn jobs
                for (String jobId : jobList) {

                    // Ids past the run limit are still looped over but skipped, so they stay on
                    // the list for a later run.
                    if (numClaimedThisRun < jobReadEntryCount) {

                        try {

                            // The claim key is set only where no other claimer holds it, and expires
                            // after the heartbeat expiry in milliseconds, so a claimer that stops
                            // before finishing leaves no lasting claim.
                            String claimed = syncCommands.set("claiming-" + jobId, jobId, SetArgs.Builder.nx().px(jobManagerConfig.getHeartBeatConfig().getExpiry()));

                            // SET NX replies null when the key already exists, so an id held by
                            // another claimer is left alone.
                            if (claimed != null) {
                                List<KeyValue<String, String>> configValues = syncCommands.hmget(jobId, ConnectConfig.INSTANCE.getJobConfigKey(), ConnectConfig.INSTANCE.getJobVariablesKey());
                                // hmget returns values in the order the fields were requested, so
                                // index 0 is the job config and index 1 is the serialized
                                // variables.
                                JobConfig jobConfig = ConnectConfig.INSTANCE.getJobConfig(jobId, configValues.get(0).getValue(), ConnectConfig.INSTANCE.deSerializeVariables(configValues.get(1).getValue()));

                                initializeJob(jobConfig);

                                numClaimedThisRun++;

                                // Remove claimed id from the list
                                syncCommands.lrem(jobManagerConfig.getJobStream(), 1, jobId);

                                // Set job on hash
                                syncCommands.hset(jobId, "jobOwner", jobClaimantId);

                            }


                        } catch (Exception ex) {
                            // A failure on one id is logged and the loop goes on to the next id; a
                            // claim key already set lapses after its expiry.
                            STARTUPLOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(ex), ExceptionUtils.getRootCauseStackTrace(ex));
                        }

                    }

                }

                STARTUPLOGGER.info("{} of {} Jobs Claimed", numJobsClaimed, jobManagerConfig.getJobClaimerConfig().getMaxNumberOfJobs());

            }


        }

    }


}
