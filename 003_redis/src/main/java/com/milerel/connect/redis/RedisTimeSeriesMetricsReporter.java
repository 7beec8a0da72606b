/*
 * Writes in-memory metric counts to RedisTimeSeries on a single-thread scheduler. start keeps the
 * collector list and schedules run. The first report builds the RedisTimeSeries client lazily: it
 * reads metrics-config from the job manager's connection, deserializes the connection id from it,
 * and parses that connection's redisUrl. Every sample in one pass carries the same timestamp.
 */
package com.milerel.connect.redis;

import com.milerel.connect.core.config.ConnectConfig;
import com.milerel.connect.core.config.model.setup.MetricConfig;
import com.milerel.connect.core.model.Metric;
import com.milerel.connect.metrics.MetricsCollector;
import com.milerel.connect.metrics.MetricsReporter;
import com.milerel.redistimeseries.RedisTimeSeries;

import io.lettuce.core.RedisURI;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * At a fixed interval, adds the count of every keyed metric of the enabled collectors to the time
 * series of its key on the metrics connection that setup stored as metrics-config, then resets
 * the count.
 */
public class RedisTimeSeriesMetricsReporter implements MetricsReporter, Runnable {

    private static final Logger STARTUPLOGGER = LoggerFactory.getLogger("startup");
    /**
     * Milliseconds, used as both the initial delay and the period, so the first report comes ten
     * seconds after start.
     */
    private static final long REPORTING_INTERVAL = 10000;

    private List<MetricsCollector> metricsCollectors;
    /**
     * Built on the first report and then kept; if building it throws, it stays null and the next
     * run tries again.
     */
    private RedisTimeSeries rts;

    @Override
    public String getId() {
        return "REDIS_TS_METRICS_REPORTER";
    }

    @Override
    public void start(List<MetricsCollector> metricsCollectors) {
        this.metricsCollectors = metricsCollectors;
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(this, REPORTING_INTERVAL, REPORTING_INTERVAL, TimeUnit.MILLISECONDS);
    }

    @Override
    public void run() {
        try {
            report();
        } catch (Exception e) {
            STARTUPLOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e), ExceptionUtils.getRootCauseStackTrace(e));
        }
    }

    public void report() {
        if (rts == null) {
            String metricsConfig = (String) RedisConnectionProvider.getConnection(ConnectConfig.INSTANCE.getJobManagerConfig().getConnectionId()).sync().get("metrics-config");
            String connectionId = ((MetricConfig) ConnectConfig.INSTANCE.deSerialize(metricsConfig, MetricConfig.class)).getConnectionId();
            RedisURI redisURI = RedisURI.create((String) ConnectConfig.INSTANCE.getEnvConfig().getConnection(connectionId).get("redisUrl"));
            // When the URL has a password, the client gets the extra arguments 500 and 100 plus
            // the password; otherwise only host and port are passed.
            rts = redisURI.getPassword() != null ? new RedisTimeSeries(redisURI.getHost(), redisURI.getPort(), 500, 100, new String(redisURI.getPassword()))
                    : new RedisTimeSeries(redisURI.getHost(), redisURI.getPort());
        }
        long timestamp = System.currentTimeMillis();
        for (MetricsCollector<Metric> metricsCollector : metricsCollectors) {
            if (metricsCollector.metricsCollectionEnabled()) {
                for (Metric metric : metricsCollector.getMetrics()) {
                    // Metrics without a key are skipped, and their counts are not reset.
                    if (metric.getKey() != null) {
                        rts.add(metric.getKey(), timestamp, metric.getCount().get());
                        // The reset comes after the add, so if add throws, the pass ends in run's
                        // catch and this count is kept for the next pass.
                        metric.resetCount();
                    }
                }
            }
        }
    }
}
