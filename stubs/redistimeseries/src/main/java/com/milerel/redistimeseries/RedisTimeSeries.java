/*
 * Stand-in for the time series client and the time series module. Its maker's client is not
 * served, and this machine's Redis has no time series module, so the series live in plain Redis
 * through Lettuce: the series key is a hash of its retention, labels and rules, and its samples are
 * a sorted set KEY:samples scored by timestamp, each member "timestamp:value".
 */
package com.milerel.redistimeseries;

import com.milerel.redistimeseries.information.Info;

import io.lettuce.core.Range;
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisException;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.sync.RedisCommands;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class RedisTimeSeries {

    private final RedisCommands<String, String> commands;

    public RedisTimeSeries(String host, int port) {
        this(RedisURI.builder().withHost(host).withPort(port).build());
    }

    /**
     * The pool size is not used: Lettuce shares one connection.
     */
    public RedisTimeSeries(String host, int port, int timeout, int poolSize, String password) {
        this(RedisURI.builder().withHost(host).withPort(port).withTimeout(Duration.ofMillis(timeout))
                .withPassword(password.toCharArray()).build());
    }

    private RedisTimeSeries(RedisURI redisURI) {
        commands = RedisClient.create(redisURI).connect().sync();
    }

    public boolean create(String key, long retentionTime) {
        return create(key, retentionTime, new HashMap<>());
    }

    /**
     * Fails when the key exists.
     */
    public boolean create(String key, long retentionTime, Map<String, String> labels) {
        if (commands.exists(key) > 0) {
            throw new RedisException("ERR TSDB: key already exists");
        }
        Map<String, String> properties = new HashMap<>();
        properties.put("retentionTime", String.valueOf(retentionTime));
        labels.forEach((name, value) -> properties.put("label:" + name, value));
        commands.hset(key, properties);
        return true;
    }

    /**
     * Fails when the key does not exist.
     */
    public Info info(String key) {
        Map<String, String> properties = commands.hgetall(key);
        if (properties.isEmpty()) {
            throw new RedisException("ERR TSDB: the key does not exist");
        }
        return new Info(properties);
    }

    /**
     * Records a compaction rule from sourceKey into destKey; fails when either key is missing.
     */
    public boolean createRule(String sourceKey, Aggregation aggregation, long timeBucket, String destKey) {
        info(sourceKey);
        info(destKey);
        // Only records the rule: unlike the time series module, add never writes aggregated
        // samples into destKey.
        commands.hset(sourceKey, "rule:" + destKey, aggregation + ":" + timeBucket);
        return true;
    }

    /**
     * Adds a sample and drops those older than the series' retention (0 keeps all). A missing
     * series is created first, with no retention and no labels.
     */
    public long add(String key, long timestamp, double value) {
        if (commands.exists(key) == 0) {
            create(key, 0);
        }
        long retentionTime = Long.parseLong(info(key).getProperty("retentionTime"));
        String samplesKey = key + ":samples";
        commands.zadd(samplesKey, timestamp, timestamp + ":" + value);
        if (retentionTime > 0) {
            // Age is counted from the sample just added, while the module counts it from the
            // newest sample.
            commands.zremrangebyscore(samplesKey, Range.create(Double.NEGATIVE_INFINITY, (double) (timestamp - retentionTime - 1)));
        }
        return timestamp;
    }
}
