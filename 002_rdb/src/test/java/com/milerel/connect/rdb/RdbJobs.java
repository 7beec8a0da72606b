/*
 * Shared helpers for the rdb tests. They run SQL through the JDBC provider, build a job's
 * transport channel the same way the claimer does, delete a job's checkpoint hash in Redis, and
 * poll until a condition holds or a minute passes. One synchronous Redis connection to
 * targetConnection is opened when the class loads, and every helper and test uses it.
 */
package com.milerel.connect.rdb;

import com.milerel.connect.ConnectionProviderFactory;
import com.milerel.connect.core.config.model.JobConfig;
import com.milerel.connect.redis.JobClaimerImpl;
import com.milerel.connect.redis.JobManagerImpl;
import com.milerel.connect.redis.RedisConnectionProvider;
import com.milerel.connect.transport.TransportChannel;

import io.lettuce.core.api.sync.RedisCommands;

import java.sql.Connection;
import java.sql.Statement;
import java.util.function.BooleanSupplier;

/**
 * SQL through the project's JDBC provider; a job's channel with the stages of its YAML, built by
 * the claimer.
 */
public class RdbJobs {

    public static final RedisCommands<String, String> REDIS = RedisConnectionProvider.getConnection("targetConnection").sync();

    /**
     * Runs each statement in order on one new connection; the first that throws stops the rest,
     * and try-with-resources closes the statement and then the connection.
     */
    public static void sql(String connectionId, String... statements) throws Exception {
        try (Connection connection = (Connection) ConnectionProviderFactory.INSTANCE.getConnectionProvider("JDBCConnectionProvider").getConnection(connectionId);
             Statement statement = connection.createStatement()) {
            for (String s : statements) {
                statement.execute(s);
            }
        }
    }

    public static TransportChannel channel(JobConfig jobConfig) throws Exception {
        // An anonymous subclass is the way to reach the protected getTransportChannel; the
        // claimer's constructor needs a JobManagerImpl for its Redis connection.
        return new JobClaimerImpl(new JobManagerImpl()) {
            TransportChannel build() throws Exception {
                return getTransportChannel(jobConfig.getPipelineConfig());
            }
        }.build();
    }

    public static void dropCheckpoint(JobConfig jobConfig) {
        REDIS.del(jobConfig.getPipelineConfig().getCheckpointConfig().getCheckpoint());
    }

    /**
     * Runs poll until condition is true or 60000 ms have passed, with no pause unless poll itself
     * waits. It returns quietly on timeout, so the assertions after it report the failure.
     */
    public static void await(BooleanSupplier condition, Runnable poll) {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            poll.run();
        }
    }
}
