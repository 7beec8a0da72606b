/*
 * Each reporter is started with this provider's own list object, so a collector registered later
 * is added to the same list the reporters were given.
 */
package com.milerel.connect.metrics;

import com.milerel.connect.core.ServiceRegistry;
import com.milerel.connect.core.config.ConnectConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the registered metrics collectors and, on first use, starts the reporters that
 * JobManager.yml names under metricsReporter.
 */
public enum MetricsReporterProvider {
    INSTANCE;
    /**
     * CopyOnWriteArrayList lets the list be iterated while another thread adds to it, without a
     * ConcurrentModificationException.
     */
    private final List<MetricsCollector> metricsCollectors = new CopyOnWriteArrayList<>();

    /**
     * Runs once, when INSTANCE is first used; the reporters start in the order JobManager.yml
     * lists them, and with no metricsReporter entry none start.
     */
    MetricsReporterProvider() {
        List<String> reporterIds = ConnectConfig.INSTANCE.getJobManagerConfig().getMetricsReporter();
        if (reporterIds != null) {
            ServiceRegistry<MetricsReporter> reporters = new ServiceRegistry<>(MetricsReporter.class, MetricsReporter::getId);
            reporterIds.forEach(reporterId -> reporters.get(reporterId).start(metricsCollectors));
        }
    }

    public void registerMetricsCollector(MetricsCollector metricsCollector) {
        metricsCollectors.add(metricsCollector);
    }
}
