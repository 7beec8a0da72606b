package com.milerel.connect.metrics;

import java.util.List;

/**
 * Something whose keyed metrics the reporters send on.
 */
public interface MetricsCollector<M> {

    boolean metricsCollectionEnabled();

    /**
     * Read by the reporters started through MetricsReporterProvider.
     */
    List<M> getMetrics();
}
