/*
 * Tests staging, the metrics config, cleanup, the setup CLI, the time series reporter and startup
 * error reporting, using the Redis connection and setup that JobManagementTest holds statically.
 * Reading those static fields runs that class's static block first, so its prefixes and job filter
 * apply here too. The staging checks look at the stream, config set, job hashes, metric rule
 * hashes, metrics-config and the loaded script. The error code test captures the startup logger
 * with a logback ListAppender and compares the ERRORCODE lines in order.
 */
package com.milerel.connect.redis;

import static com.milerel.connect.redis.JobManagementTest.redis;
import static com.milerel.connect.redis.JobManagementTest.setup;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.milerel.connect.core.config.ConnectConfig;
import com.milerel.connect.core.config.model.setup.MetricConfig;
import com.milerel.connect.core.exception.ExceptionCode;
import com.milerel.connect.core.exception.RedisConnectException;
import com.milerel.connect.core.model.Metric;
import com.milerel.connect.metrics.MetricsCollector;
import com.milerel.connect.utils.PropertiesReader;

import io.lettuce.core.RedisCommandExecutionException;
import io.lettuce.core.RedisConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.security.PrivilegedActionException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * The setup CLI's commands, the time series metrics reporter and the startup error codes.
 */
class SetupTest {

    final String job1 = JobManagementTest.PREFIX + "job:sortedSet";
    final String job2 = JobManagementTest.PREFIX + "job:sortedSetXXX";
    /**
     * Metric keys get no test prefix, so this is the staged key itself.
     */
    final String published = "job:sortedSet:published";

    @AfterAll
    static void cleanUp() {
        new RedisConnectSetupProvider().clean();
    }

    @Test
    void stagesJobsMetricsAndScriptAndStagesAgain() {
        JobManagementTest.stage("STREAM");
        String stream = setup.getJob().getStream();
        assertEquals("stream", redis.type(stream));
        // Two jobs give two entries; the group exists with nothing pending.
        assertEquals(2, redis.xlen(stream));
        assertEquals(0, redis.xpending(stream, setup.getJob().getConsumerGroup()).getCount());
        assertEquals(Set.of(job1, job2), redis.smembers(setup.getJob().getConfigSet()));
        Map<String, String> jobHash = redis.hgetall(job1);
        assertEquals("UNASSIGNED", jobHash.get("jobOwner"));
        assertEquals("sortedSetJob.yml", jobHash.get("jobConfig"));
        // jobVariables holds a serialized map, and deSerializeVariables turns it back so source
        // can be checked.
        assertEquals("connect:source:sortedSet", ConnectConfig.INSTANCE.deSerializeVariables(jobHash.get("jobVariables")).get("source"));

        // 300000 ms is the five minutes in the rule name, and samples are summed over it.
        assertEquals("SUM:300000", redis.hget(published, "rule:" + published + ":5m"));
        assertEquals("published", redis.hget(published, "label:metric"));
        assertTrue(redis.lrange("metrics-config-keys", 0, -1).containsAll(List.of(published, published + ":5m")));
        assertEquals("metricsConnection", ((MetricConfig) ConnectConfig.INSTANCE.deSerialize(redis.get("metrics-config"), MetricConfig.class)).getConnectionId());
        // The key named after the script holds the digest returned when it was loaded, and SCRIPT
        // EXISTS confirms the script is still cached.
        String digest = redis.get(setup.getJob().getScriptConfig().get(0).getName());
        assertEquals(List.of(true), redis.scriptExists(digest));

        // Existing group and metric keys are logged, and staging goes on.
        new RedisConnectSetupProvider().stage();
        // Staging again appends the two jobs once more, giving four entries.
        assertEquals(4, redis.xlen(stream));
    }

    @Test
    void updatesMetricsConfigThenCleansUp() {
        JobManagementTest.stage("STREAM");
        // Deleting both keys first shows that updateMetricsConfig rebuilds them on its own.
        redis.del("metrics-config", "metrics-config-keys");
        new RedisConnectSetupProvider().updateMetricsConfig();
        // Five keys come from the metric config kept by the static filter.
        assertEquals(5, redis.llen("metrics-config-keys"));
        assertTrue(redis.get("metrics-config").contains(published));

        new RedisConnectSetupProvider().clean();
        // EXISTS counts how many of the named keys exist, so 0 means clean removed all of them.
        assertEquals(0, redis.exists(setup.getJob().getStream(), setup.getJob().getConfigSet(), job1, job2,
                setup.getJob().getScriptConfig().get(0).getName()));
    }

    @Test
    void printsUsageWithoutArgument() {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.err is restored in finally, so a failure in main does not leave later output
        // going to the buffer.
        System.setErr(new PrintStream(out));
        try {
            RedisConnectSetupProvider.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        assertTrue(out.toString().startsWith("No arguments specified."));
    }

    @Test
    void reportsTheCountsOfEnabledCollectorsAndResetsThem() {
        JobManagementTest.stage("STREAM");
        Metric reported = metric(published, 3);
        // This metric goes to a disabled collector, so its count must stay at 4.
        Metric notReported = metric("job:sortedSetXXX:published", 4);
        // A key that setup did not stage gets its series on the first sample.
        String unstagedKey = "test:" + UUID.randomUUID();
        Metric unstaged = metric(unstagedKey, 2);
        RedisTimeSeriesMetricsReporter reporter = new RedisTimeSeriesMetricsReporter();
        // start also schedules the ten-second timer; report is called directly so the test does
        // not wait for it.
        reporter.start(List.of(collector(true, unstaged), collector(true, reported), collector(false, notReported)));
        reporter.report();
        // The series' samples are read from the sorted set at key + :samples, whose member ends
        // with the value, here 2 written as 2.0.
        assertTrue(redis.zrange(unstagedKey + ":samples", 0, -1).get(0).endsWith(":2.0"));
        // The random key is deleted so test series don't pile up over runs.
        redis.del(unstagedKey, unstagedKey + ":samples");

        // The range -1 to -1 takes only the last member, so samples from earlier runs on the
        // staged key don't matter.
        List<String> samples = redis.zrange(published + ":samples", -1, -1);
        assertTrue(samples.get(0).endsWith(":3.0"), samples.toString());
        // The reported count is reset to 0, while the disabled collector's count is untouched.
        assertEquals(0, reported.getCount().get());
        assertEquals(4, notReported.getCount().get());
    }

    static Metric metric(String key, long count) {
        Metric metric = new Metric();
        metric.setKey(key);
        metric.getCount().set(count);
        return metric;
    }

    static MetricsCollector<Metric> collector(boolean enabled, Metric metric) {
        return new MetricsCollector<>() {
            public boolean metricsCollectionEnabled() {
                return enabled;
            }

            public List<Metric> getMetrics() {
                return List.of(metric);
            }
        };
    }

    @Test
    void mapsStartupFailuresToErrorCodes() throws Exception {
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        // The appender must be started before it records events; it is detached at the end so
        // later logging is not captured.
        appender.start();
        ((Logger) LoggerFactory.getLogger("startup")).addAppender(appender);
        // In order, these log the codes for an unknown host, a WRONGPASS reply, a refused
        // connection, and an IOException wrapped in a PrivilegedActionException.
        RedisConnectException.printErrorMessage(new RedisConnectionException("down", new UnknownHostException("nohost")));
        RedisConnectException.printErrorMessage(new RedisConnectionException("down", new RedisCommandExecutionException("WRONGPASS")));
        RedisConnectException.printErrorMessage(new RedisConnectionException("down", new ConnectException("refused")));
        RedisConnectException.printErrorMessage(new PrivilegedActionException(new IOException("cannot read JobConfig")));
        // A refused connection is raised, not cached.
        ConnectConfig.INSTANCE.getEnvConfig().getConnections().put("downConnection", Map.of("redisUrl", "redis://localhost:1"));
        // Each failed attempt logs one UNABLE_TO_CONNECT_REDIS line, which is why that code
        // appears twice after the job config one.
        assertThrows(RedisConnectionException.class, () -> RedisConnectionProvider.getConnection("downConnection"));
        assertThrows(RedisConnectionException.class, () -> RedisConnectionProvider.getConnection("downConnection"));
        String configLocation = System.getProperty("redis.connect.configLocation");
        // An empty temp directory as the config location leaves readCDCProperties no properties to
        // find, so it logs CDC_PROPERTIES_MISSING.
        System.setProperty("redis.connect.configLocation", Files.createTempDirectory("empty").toString());
        try {
            PropertiesReader.readCDCProperties();
        } finally {
            System.setProperty("redis.connect.configLocation", configLocation);
        }
        // A job config file that does not exist logs JOB_CONFIG_MISSING.
        ConnectConfig.INSTANCE.getJobConfig("missing-job", "missingJobConfig.yml", Map.of());
        ((Logger) LoggerFactory.getLogger("startup")).detachAppender(appender);

        List<String> expected = Stream.of(ExceptionCode.UNABLE_TO_CONNECT_REDIS_HOST, ExceptionCode.UNABLE_TO_CONNECT_REDIS_WRONG_USERNAME_PASSWORD,
                        ExceptionCode.UNABLE_TO_CONNECT_REDIS, ExceptionCode.UNABLE_TO_READ_JOBCONFIG, ExceptionCode.UNABLE_TO_CONNECT_REDIS,
                        ExceptionCode.UNABLE_TO_CONNECT_REDIS, ExceptionCode.CDC_PROPERTIES_MISSING, ExceptionCode.JOB_CONFIG_MISSING)
                .map(code -> "ERRORCODE: " + code.getId() + " REASON: " + code.getMsg()).toList();
        // Filtering on the ERRORCODE prefix drops the other startup lines, such as the stack trace
        // messages.
        assertEquals(expected, appender.list.stream().map(ILoggingEvent::getFormattedMessage).filter(message -> message.startsWith("ERRORCODE")).toList());
    }
}
