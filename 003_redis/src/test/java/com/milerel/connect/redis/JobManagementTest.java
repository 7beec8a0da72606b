/*
 * Integration tests against the job manager's Redis connection, with job keys moved under a test
 * prefix. The static block changes the shared config and setup singletons before any test runs,
 * keeps only the sorted set jobs and their metrics, and opens a sync connection. Each test stages
 * the jobs on a stream or a list, drives a claimer or reaper by hand, and checks owners,
 * heartbeats and queue lengths in Redis. reset restores the claimer limits and deletes heartbeat
 * and claiming keys, so no test depends on the order tests run in.
 */
package com.milerel.connect.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milerel.connect.core.JobManager;
import com.milerel.connect.core.Producer;
import com.milerel.connect.core.TaskProducer;
import com.milerel.connect.core.config.ConnectConfig;
import com.milerel.connect.core.config.model.JobConfig;
import com.milerel.connect.core.config.model.JobManagerConfig;
import com.milerel.connect.core.config.model.ProducerConfig;
import com.milerel.connect.core.config.model.setup.Setup;

import io.lettuce.core.api.sync.RedisCommands;

import java.lang.management.ManagementFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Claiming, heartbeats and reaping on the sample config's jobs, staged by setup under key names of
 * this test. The sorted set producers are stood in for by producers that only keep running.
 */
class JobManagementTest {

    static final String PREFIX = "connect-test-a:";
    static final RedisCommands<String, String> redis;
    static final JobManagerConfig config = ConnectConfig.INSTANCE.getJobManagerConfig();
    static final Setup setup = ConnectConfig.INSTANCE.getSetupInfo();
    /**
     * The JVM's runtime name, which the assertions expect as each claimed job's owner and
     * heartbeat value.
     */
    final String claimant = ManagementFactory.getRuntimeMXBean().getName();
    final String job1 = PREFIX + "job:sortedSet";
    final String job2 = PREFIX + "job:sortedSetXXX";

    static {
        // These setters change the config singleton that JobManagerImpl reads in its constructor,
        // so every manager built here uses the prefixed stream, set and heartbeat keys.
        config.setJobStream(PREFIX + "jobs:stream");
        config.setJobConfigSet(PREFIX + "jobs:config");
        config.setJobHeartBeatKeyPrefix(PREFIX + "heartbeat:");
        // Setup's stream and set names must match the config's, or the staged jobs would land
        // where claimers and reapers don't look.
        setup.getJob().setStream(config.getJobStream());
        setup.getJob().setConfigSet(config.getJobConfigSet());
        setup.getJob().getScriptConfig().forEach(scriptConfig -> scriptConfig.setName(PREFIX + scriptConfig.getName()));
        // Only the sorted set jobs, whose producers this module's tests stand in for.
        setup.getJob().getJobConfig().removeIf(jobConfig -> !jobConfig.getName().startsWith("job:sortedSet"));
        // Metric keys are filtered but not prefixed, which is why SetupTest looks for
        // job:sortedSet:published as it stands.
        setup.getJob().getMetrics().getKeys().removeIf(metricKey -> !metricKey.getKey().startsWith("job:sortedSet"));
        // Prefixing comes after the filter, because the filter matches the unprefixed names.
        setup.getJob().getJobConfig().forEach(jobConfig -> jobConfig.setName(PREFIX + jobConfig.getName()));
        redis = RedisConnectionProvider.getConnection(config.getConnectionId()).sync();
    }

    /**
     * Stages the jobs afresh, on a stream or a list as jobQueueType says.
     */
    static void stage(String jobQueueType) {
        // The property is set only around clean and stage, then cleared so it does not carry into
        // later staging.
        System.setProperty("jobQueueType", jobQueueType);
        // Cleaning first gives each test freshly staged jobs with UNASSIGNED owners and two queue
        // entries.
        new RedisConnectSetupProvider().clean();
        new RedisConnectSetupProvider().stage();
        System.clearProperty("jobQueueType");
    }

    @AfterAll
    static void cleanUp() {
        new RedisConnectSetupProvider().clean();
    }

    @BeforeEach
    void reset() {
        // Both limits are above the two staged jobs, so one claimJob call takes both unless a test
        // lowers them.
        config.getJobClaimerConfig().setMaxNumberOfJobs(5);
        config.getJobClaimerConfig().setBatchSize(5);
        // The claiming- keys are how a list claimer holds a job, so a hold left by one test would
        // block the next.
        redis.del(config.getJobHeartBeatKeyPrefix() + job1, config.getJobHeartBeatKeyPrefix() + job2, "claiming-" + job1, "claiming-" + job2);
    }

    @Test
    void claimsFromTheStreamAndBeats() {
        stage("STREAM");
        JobManagerImpl jobManager = new JobManagerImpl();
        // The claimer is assigned directly instead of calling start, so no scheduled task runs and
        // the test drives each pass.
        jobManager.jobClaimer = new JobClaimerImpl(jobManager);
        jobManager.jobClaimer.claimJob();

        assertEquals(2, jobManager.jobClaimer.numJobsClaimed);
        assertEquals(0, redis.xlen(config.getJobStream()));
        // No pending entries in the consumer group means every entry the claimer read was
        // acknowledged.
        assertEquals(0, redis.xpending(config.getJobStream(), config.getJobClaimerConfig().getConsumerGroup()).getCount());
        for (String jobId : new String[] {job1, job2}) {
            assertEquals(claimant, redis.hget(jobId, "jobOwner"));
            assertEquals(claimant, redis.get(config.getJobHeartBeatKeyPrefix() + jobId));
        }
        // The job manager renews the heartbeats of its running jobs.
        redis.del(config.getJobHeartBeatKeyPrefix() + job1);
        jobManager.run();
        // PTTL is -2 for a missing key and -1 for a key without expiry, so a positive value means
        // the heartbeat was recreated with a TTL.
        assertTrue(redis.pttl(config.getJobHeartBeatKeyPrefix() + job1) > 0);
    }

    @Test
    void claimsFromTheListUpToTheBatchSizeAndTheLimit() {
        stage("LIST");
        // LIST staging puts the queue on a plain list under the same key name as the stream.
        assertEquals("list", redis.type(config.getJobStream()));
        // With a batch size of 1, the first pass pops one job and leaves the other on the list.
        config.getJobClaimerConfig().setBatchSize(1);
        LJobManagerImpl jobManager = new LJobManagerImpl();
        jobManager.jobClaimer = new LJobClaimerImpl(jobManager);
        jobManager.jobClaimer.claimJob();
        assertEquals(1, jobManager.jobClaimer.numJobsClaimed);
        assertEquals(1, redis.llen(config.getJobStream()));

        // Lowering the limit to the one job already claimed makes the second pass take nothing:
        // the count and list length stay at 1, and job2 stays UNASSIGNED.
        config.getJobClaimerConfig().setMaxNumberOfJobs(1);
        jobManager.jobClaimer.claimJob();
        assertEquals(1, jobManager.jobClaimer.numJobsClaimed);
        assertEquals(1, redis.llen(config.getJobStream()));
        assertEquals(claimant, redis.hget(job1, "jobOwner"));
        assertEquals("UNASSIGNED", redis.hget(job2, "jobOwner"));
    }

    @Test
    void aListJobThatAnotherClaimerHoldsIsLeftToIt() {
        stage("LIST");
        // Another claimer read job1 from the list at the same time and holds its claim.
        redis.set("claiming-" + job1, job1);
        LJobClaimerImpl claimer = new LJobClaimerImpl(new LJobManagerImpl());
        claimer.claimJob();
        // job1 is skipped but job2 is still claimed, so the count is 1 and job1 keeps no owner.
        assertEquals(1, claimer.numJobsClaimed);
        assertEquals("UNASSIGNED", redis.hget(job1, "jobOwner"));
        assertEquals(claimant, redis.hget(job2, "jobOwner"));
    }

    @Test
    void aJobThatFailsToStartStaysQueued() {
        stage("STREAM");
        // Without jobVariables, job2 does not start; it must stay on the stream and unowned.
        redis.hdel(job2, "jobVariables");
        JobManagerImpl jobManager = new JobManagerImpl();
        new JobClaimerImpl(jobManager).claimJob();
        assertEquals(1, redis.xlen(config.getJobStream()));
        assertEquals("UNASSIGNED", redis.hget(job2, "jobOwner"));
    }

    @Test
    void reapsOrphanedJobsOnlyAndAnotherClaimerTakesThem() {
        stage("STREAM");
        JobManagerImpl jobManager = new JobManagerImpl();
        // Claims both jobs, which empties the stream and gives both the claimant as owner.
        new JobClaimerImpl(jobManager).claimJob();
        // job1's connector has died: its heartbeat is gone, its owner stays.
        redis.del(config.getJobHeartBeatKeyPrefix() + job1);

        JobReaperImpl reaper = new JobReaperImpl(jobManager);
        reaper.reapJobs();
        assertEquals("UNASSIGNED", redis.hget(job1, "jobOwner"));
        assertEquals(claimant, redis.hget(job2, "jobOwner"));
        // Only job1 goes back on the stream, because job2's heartbeat is still live.
        assertEquals(1, redis.xlen(config.getJobStream()));
        // An UNASSIGNED job is not queued again.
        reaper.reapJobs();
        assertEquals(1, redis.xlen(config.getJobStream()));

        // A new claimer takes the requeued job1, which empties the stream again.
        JobClaimerImpl nextClaimer = new JobClaimerImpl(jobManager);
        nextClaimer.claimJob();
        assertEquals(1, nextClaimer.numJobsClaimed);
        assertEquals(claimant, redis.hget(job1, "jobOwner"));
        assertEquals(0, redis.xlen(config.getJobStream()));
    }

    @Test
    void listReaperRequeuesOnTheList() {
        stage("LIST");
        LJobManagerImpl jobManager = new LJobManagerImpl();
        new LJobClaimerImpl(jobManager).claimJob();
        redis.del(config.getJobHeartBeatKeyPrefix() + job2);
        new LJobReaperImpl(jobManager).reapJobs();
        // The list reaper pushes job2 back onto the list, not onto a stream.
        assertEquals(java.util.List.of(job2), redis.lrange(config.getJobStream(), 0, -1));
        assertEquals("UNASSIGNED", redis.hget(job2, "jobOwner"));
        assertEquals(claimant, redis.hget(job1, "jobOwner"));
    }

    /**
     * Stands in for the sorted set producer: builds no pipeline and runs until the test JVM ends.
     */
    public static class StandInProducer implements TaskProducer {
        JobConfig jobConfig;

        public String getId() {
            return "SORTED_SET_EVENT_PRODUCER";
        }

        public Producer getInstance(JobConfig jobConfig) {
            // Returns a new instance of the caller's own class, so the XXX producer keeps its id,
            // and each instance holds its own jobConfig.
            StandInProducer producer = this instanceof StandInXXXProducer ? new StandInXXXProducer() : new StandInProducer();
            producer.jobConfig = jobConfig;
            return producer;
        }

        public void run() {
            try {
                // Blocks the thread until it is interrupted; the interrupt is swallowed and run
                // returns.
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
            }
        }

        public void createTasks() { }
        public String getInstanceId() { return null; }
        /**
         * Only these two methods use jobConfig, which is set only by getInstance.
         */
        public ProducerConfig getProducerConfig() { return jobConfig.getProducerConfig(); }
        public String getJobId() { return jobConfig.getJobId(); }
        public void init() { }
        public void setJobManager(JobManager jobManager) { }
        public void start() { }
    }

    public static class StandInXXXProducer extends StandInProducer {
        /**
         * Differs from its parent only in the id it reports.
         */
        public String getId() {
            return "SORTED_SET_XXX_EVENT_PRODUCER";
        }
    }
}
