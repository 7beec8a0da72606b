/*
 * Integration tests against the Redis of "targetConnection". Each test works under a random key
 * prefix and builds a job from a sample YAML, with the source sorted set and the output stream
 * passed as variables. It then runs the producer either by polling it directly or through the
 * claimer, and reads the stream back to check order and the checkpoint key. After each test, every
 * key under the prefix is deleted.
 */
package com.milerel.connect.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.milerel.connect.core.ChangeEventProducer;
import com.milerel.connect.core.PipelineProvider;
import com.milerel.connect.core.config.ConnectConfig;
import com.milerel.connect.core.config.model.JobConfig;
import com.milerel.connect.transport.TransportChannel;

import io.lettuce.core.Range;
import io.lettuce.core.ScoredValue;
import io.lettuce.core.api.sync.RedisCommands;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The sample sorted set jobs of the config folder, built and run as the claimer builds them.
 */
class SortedSetJobTest {

    /**
     * The upper bound the user's class would supply, named in the XXX job's upperBoundSupplier.
     */
    public static class Bound implements Supplier<Long> {
        /**
         * Volatile, so a change made by the test thread is seen by whichever thread calls get
         * while the job runs.
         */
        static volatile long bound = 100;

        public Long get() {
            return bound;
        }
    }

    private final RedisCommands<String, String> redis = RedisConnectionProvider.getConnection("targetConnection").sync();
    private final JobClaimerImpl claimer = new JobClaimerImpl(new JobManagerImpl());
    /**
     * A fresh prefix per test instance keeps runs apart; deleteKeys removes everything under it.
     */
    private final String id = "test:" + UUID.randomUUID();
    private final String source = id + ":src";

    @AfterEach
    void deleteKeys() {
        redis.keys(id + ":*").forEach(redis::del);
    }

    private JobConfig jobConfig(String file) {
        // The job id doubles as the key prefix, and the tests read the checkpoint back at
        // id:checkpoint.
        return ConnectConfig.INSTANCE.getJobConfig(id, file, Map.of("source", source, "stream", id + ":out",
                "metricsEnabled", "false"));
    }

    private List<String> messages() {
        // Unwraps a JSON body, so {"member":"a"} becomes a; a body of any other shape is kept as
        // it is after trimming.
        return redis.xrange(id + ":out", Range.create("-", "+")).stream()
                .map(message -> message.getBody().get("message").trim().replaceAll("\\{\"member\":\"(.*)\"}", "$1"))
                .collect(Collectors.toList());
    }

    private void await(int count) throws InterruptedException {
        // Waits up to about ten seconds (100 tries of 100 ms) for count entries. The extra 1.5 s
        // lets later stages, such as the checkpoint writer, finish, and lets any surplus entries
        // arrive before the assertions.
        for (int i = 0; i < 100 && redis.xlen(id + ":out") < count; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(1500);
    }

    /**
     * Polls the job's producer through its channel, as initializeJob joins them, until its source
     * is drained.
     */
    private ChangeEventProducer pollOnce(JobConfig jobConfig) throws Exception {
        ChangeEventProducer producer = (ChangeEventProducer) PipelineProvider.INSTANCE.getProducer(jobConfig.getProducerConfig().getProducerId()).getInstance(jobConfig);
        TransportChannel transportChannel = claimer.getTransportChannel(jobConfig.getPipelineConfig());
        producer.setTransportChannel(transportChannel);
        producer.init();
        // Polls until a call publishes nothing, which is how the source counts as drained.
        while (producer.publishEvents() > 0) { }
        return producer;
    }

    @Test
    void sortedSetJobSendsEachMemberOnceAndResumesFromItsCheckpoint() throws Exception {
        JobConfig jobConfig = jobConfig("sortedSetJob.yml");
        // Inserted as c(2), a(1), b(2), but a sorted set orders by score and then by member, so
        // the expected order is a, b, c. The checkpoint is the last score, 2.0, written as the
        // text "2.0".
        redis.zadd(source, ScoredValue.just(2, "c"), ScoredValue.just(1, "a"), ScoredValue.just(2, "b"));
        pollOnce(jobConfig);
        await(3);
        assertEquals(List.of("a", "b", "c"), messages());
        assertEquals("2.0", redis.get(id + ":checkpoint"));

        redis.zadd(source, ScoredValue.just(3, "d"), ScoredValue.just(4, "e"));
        // The second run goes through the claimer and starts from checkpoint 2.0, so only d and e
        // are added and a, b, c are not sent again.
        claimer.initializeJob(jobConfig);
        await(5);
        assertEquals(List.of("a", "b", "c", "d", "e"), messages());
        assertEquals("4.0", redis.get(id + ":checkpoint"));
    }

    @Test
    void upperBoundedJobHoldsMembersUntilTheBoundPassesThem() throws Exception {
        // With a bound of 25, m1(10), m2(20) and m3(20) pass and m4(30) is held; raising the bound
        // to 31 releases m4.
        Bound.bound = 25;
        redis.zadd(source, ScoredValue.just(10, "m1"), ScoredValue.just(20, "m2"), ScoredValue.just(20, "m3"), ScoredValue.just(30, "m4"));
        JobConfig jobConfig = jobConfig("sortedSetXXXJob.yml");
        jobConfig.getProducerConfig().setConfigurationDetail("upperBoundSupplier", Bound.class.getName());
        claimer.initializeJob(jobConfig);
        await(3);
        assertEquals(List.of("m1", "m2", "m3"), messages());
        Bound.bound = 31;
        await(4);
        assertEquals(List.of("m1", "m2", "m3", "m4"), messages());
    }

    @ParameterizedTest
    @ValueSource(strings = {"sortedSetJob.yml", "sortedSetXXXJob.yml"})
    void producersPageEqualScoresAcrossBatchEndsAndCalls(String file) throws Exception {
        JobConfig jobConfig = jobConfig(file);
        jobConfig.getProducerConfig().setBatchSize(3);
        // Batches: a b c (all 1), d e f (1 then 2), g h i (all 2), j.
        String[] members = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j"};
        // The last score is 3, so the checkpoint after draining reads "3.0".
        double[] scores = {1, 1, 1, 1, 2, 2, 2, 2, 2, 3};
        for (int i = 0; i < members.length; i++) {
            redis.zadd(source, scores[i], members[i]);
        }
        ChangeEventProducer producer = pollOnce(jobConfig);
        await(members.length);
        assertEquals(List.of(members), messages());
        assertEquals("3.0", redis.get(id + ":checkpoint"));
        // A member added later with the last score read comes with the next call.
        redis.zadd(source, 3, "k");
        // Reuses the same producer without init, so it continues from its own position rather than
        // from a fresh start.
        while (producer.publishEvents() > 0) { }
        await(members.length + 1);
        // Compared as one joined string, "abcdefghijk", so a repeated or missing member fails the
        // check.
        assertEquals(String.join("", members) + "k", String.join("", messages()));
    }

    @Test
    void jobNamingAnUnknownStageOrTranslatorFailsToStart() {
        JobConfig jobConfig = jobConfig("sortedSetJob.yml");
        // An unknown stage id must stop the job from starting.
        jobConfig.getPipelineConfig().getStages().get("checkpointWriter").setHandlerId("NO_SUCH_STAGE");
        assertThrows(Exception.class, () -> claimer.initializeJob(jobConfig));
        jobConfig.getPipelineConfig().getStages().get("checkpointWriter").setHandlerId("REDIS_CHECKPOINT_WRITER");
        // Puts the valid stage back, so the second failure comes only from the unknown translator.
        jobConfig.getPipelineConfig().getEventTranslatorConfig().setTranslator("NO_SUCH_TRANSLATOR");
        assertThrows(Exception.class, () -> claimer.initializeJob(jobConfig));
        // Neither failed start may count as a claim or leave a heartbeat key behind.
        assertEquals(0, claimer.numJobsClaimed);
        assertEquals(0, redis.exists(claimer.jobManagerConfig.getJobHeartBeatKeyPrefix() + id));
    }
}
