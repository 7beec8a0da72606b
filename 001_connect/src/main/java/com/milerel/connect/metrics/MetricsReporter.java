package com.milerel.connect.metrics;

import java.util.List;

/**
 * Sends the metrics of the registered collectors on, named in JobManager.yml by its id.
 */
public interface MetricsReporter {

    String getId();

    /**
     * Given the provider's live collector list, so later registrations are seen.
     */
    void start(List<MetricsCollector> metricsCollectors);
}
