/*
 * Base for producers that pull items from Redis and pass them to a transport channel. Fields
 * jobId, id and producerConfig must be set before init, which derives the instance id, opens the
 * synchronous command API on the configured connection and reads the batch size and metrics
 * settings. Subclasses implement publishEvents; run calls it forever and pauses only after a call
 * that published nothing. Metrics reach the reporter through getMetrics.
 */
package com.milerel.connect.redis.producers;

import com.milerel.connect.core.ChangeEventProducer;
import com.milerel.connect.core.JobManager;
import com.milerel.connect.core.config.model.ProducerConfig;
import com.milerel.connect.core.model.Metric;
import com.milerel.connect.metrics.MetricsCollector;
import com.milerel.connect.redis.RedisConnectionProvider;
import com.milerel.connect.transport.TransportChannel;

import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;

public abstract class AbstractChangeEventProducer<ChangeEvent, Source, Checkpoint> implements ChangeEventProducer, MetricsCollector<Metric> {

    protected TransportChannel<ChangeEvent, Source, Checkpoint> transportChannel;
    protected RedisCommands syncCommands;
    protected ProducerConfig producerConfig;
    protected String jobId;
    protected String id;
    protected String instanceId;
    protected JobManager jobManager;
    protected int batchSize;
    /**
     * Starts disabled; init decides the real value.
     */
    protected boolean metricsCollectionEnabled = Boolean.FALSE;
    protected Metric metric = new Metric();
    /**
     * Starts empty; subclasses add the metrics they update, so getMetrics returns nothing until
     * one does.
     */
    protected List<Metric> metricList = new ArrayList<>(1);
    protected String metricsKey;
    protected String sourceMetricsKey;

    public String getInstanceId() {
        return instanceId;
    }

    public ProducerConfig getProducerConfig() {
        return producerConfig;
    }

    public String getJobId() {
        return jobId;
    }

    @Override
    public boolean metricsCollectionEnabled() {
        return metricsCollectionEnabled;
    }

    public void setTransportChannel(TransportChannel transportChannel) {
        this.transportChannel = transportChannel;
    }

    @Override
    public TransportChannel getTransportChannel() {
        return transportChannel;
    }

    @Override
    public void init() {
        // Joins id, jobId and the JVM runtime name with underscores, e.g. id "P", jobId "j1" and
        // runtime name "42@host" give "P_j1_42@host".
        instanceId = id + "_" + jobId + "_" + ManagementFactory.getRuntimeMXBean().getName();
        // The connection is looked up by the producer config's connection id, so producerConfig
        // must already be set.
        StatefulRedisConnection statefulRedisConnection = RedisConnectionProvider.getConnection(producerConfig.getConnectionId());
        syncCommands = statefulRedisConnection.sync();
        batchSize = producerConfig.getBatchSize();
        Boolean metricsEnabled = producerConfig.getBooleanValue("metricsEnabled", true);
        // The default is true, and a null result also counts as enabled, so metrics are on unless
        // the config says false.
        metricsCollectionEnabled = metricsEnabled == null || metricsEnabled;
        if (metricsCollectionEnabled) {
            // Both keys are read only when metrics are on; otherwise they stay null.
            metricsKey = producerConfig.getStringValue("metricsKey", null);
            sourceMetricsKey = producerConfig.getStringValue("sourceMetricsKey", null);
        }
    }

    @Override
    public void setJobManager(JobManager jobManager) {
        this.jobManager = jobManager;
    }

    @Override
    public void stop() throws Exception { }

    @Override
    public void cleanup() throws Exception { }

    @Override
    public void run() {

        while(true) {
            long numEventsPublished = this.publishEvents();
            // A busy source is polled back to back; the polling interval, in milliseconds, is
            // slept only after an empty round. An interrupt is logged and the loop goes on.
            if (numEventsPublished == 0) {
                try {
                    Thread.sleep(producerConfig.getPollingInterval());
                } catch (InterruptedException e) {
                    LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e), ExceptionUtils.getRootCauseStackTrace(e));
                }
            }
        }

    }

    @Override
    public List<Metric> getMetrics() {
        // Returns the live list itself, so counts updated later show through it.
        return metricList;
    }
}
