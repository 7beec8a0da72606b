/*
 * Reports how many members a Redis sorted set holds, as a single metric under the given metric
 * key. The count is fetched fresh from Redis on every getMetrics call, and the same Metric object
 * is updated and returned each time.
 */
package com.milerel.connect.redis.producers;

import com.milerel.connect.core.model.Metric;
import com.milerel.connect.metrics.MetricsCollector;

import io.lettuce.core.Range;
import io.lettuce.core.api.sync.RedisCommands;

import java.util.ArrayList;
import java.util.List;

public class SortedSetMetricsCollector implements MetricsCollector<Metric> {

    private final Metric sourceCount;
    private final List<Metric> metricList = new ArrayList<>(1);
    private final RedisCommands syncCommands;
    private final String sourceKey;

    public SortedSetMetricsCollector(String sourceKey, String metricKey, RedisCommands syncCommands) {
        this.sourceKey = sourceKey;
        this.syncCommands = syncCommands;
        sourceCount = new Metric();
        sourceCount.setKey(metricKey);
        metricList.add(sourceCount);
    }

    @Override
    public boolean metricsCollectionEnabled() {
        // Always reports itself as enabled.
        return true;
    }

    @Override
    public List<Metric> getMetrics() {
        // A ZCOUNT over negative to positive infinity counts every member whatever its score; a
        // missing key counts as 0.
        long pendingMessages = syncCommands.zcount(sourceKey, Range.create(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY));
        sourceCount.getCount().set(pendingMessages);
        return metricList;
    }

    public  Metric getSourceCount() {
        return this.sourceCount;
    }
}
