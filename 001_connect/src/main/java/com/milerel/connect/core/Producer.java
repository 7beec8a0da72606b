package com.milerel.connect.core;

import com.milerel.connect.core.config.model.JobConfig;
import com.milerel.connect.core.config.model.ProducerConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A job's source: built per job by getInstance, initialised, then run on a thread of its own.
 */
public interface Producer extends Runnable {

    /**
     * One logger named redisconnect, shared by every producer implementation.
     */
    Logger LOGGER = LoggerFactory.getLogger("redisconnect");

    String getId();

    String getInstanceId();

    /**
     * Called on the registered producer to build the one a job runs.
     */
    Producer getInstance(JobConfig jobConfig);

    ProducerConfig getProducerConfig();

    String getJobId();

    void init() throws Exception;

    void setJobManager(JobManager jobManager);

    void start() throws Exception;

    default void stop() throws Exception { }

    default void cleanup() throws Exception { }
}
