/*
 * Claims job ids from a Redis stream through a consumer group, up to a configured number of jobs
 * at a time. It builds each job from its config hash and runs its producer on a thread of its own.
 * A job that fails to start goes back on the queue. A job whose producer finishes is moved to the
 * completed set, and its heartbeat key is deleted. numJobsClaimed and runningJobs are shared
 * between the claiming thread and the job threads, and each claim and finish updates both.
 */
package com.milerel.connect.redis;

import com.milerel.connect.core.BatchEventProducer;
import com.milerel.connect.core.ChangeEventProducer;
import com.milerel.connect.core.JobManager;
import com.milerel.connect.core.PipelineProvider;
import com.milerel.connect.core.Producer;
import com.milerel.connect.core.TaskProducer;
import com.milerel.connect.core.config.ConnectConfig;
import com.milerel.connect.core.config.model.CheckpointConfig;
import com.milerel.connect.core.config.model.JobClaimerConfig;
import com.milerel.connect.core.config.model.JobConfig;
import com.milerel.connect.core.config.model.JobManagerConfig;
import com.milerel.connect.core.config.model.PipelineConfig;
import com.milerel.connect.metrics.MetricsCollector;
import com.milerel.connect.metrics.MetricsReporterProvider;
import com.milerel.connect.transport.ChangeEventHandler;
import com.milerel.connect.transport.TransportChannel;

import io.lettuce.core.Consumer;
import io.lettuce.core.KeyValue;
import io.lettuce.core.StreamMessage;
import io.lettuce.core.XReadArgs;
import io.lettuce.core.api.sync.RedisCommands;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Claims waiting jobs from the job stream through the consumer group, and builds and starts each
 * claimed job.
 */
public class JobClaimerImpl implements Runnable {

    private static final Logger STARTUPLOGGER = LoggerFactory.getLogger("startup");

    protected final JobManager jobManager;
    protected final JobManagerConfig jobManagerConfig;
    protected final RedisCommands<String, String> syncCommands;
    /**
     * The JVM's runtime name serves as this claimer's consumer name in the group and as the owner
     * written on claimed jobs.
     */
    protected final String jobClaimantId = ManagementFactory.getRuntimeMXBean().getName();
    /**
     * Read without a lock in claimJob, while increments and decrements happen under this object's
     * monitor.
     */
    protected volatile int numJobsClaimed;
    /**
     * The jobs this claimer runs, by job id; the job manager renews their heartbeats.
     */
    protected final Map<String, Producer> runningJobs = new ConcurrentHashMap<>();

    /**
     * The manager must be a JobManagerImpl, or the cast fails. Its config and a synchronous view
     * of its Redis connection are kept for every later call.
     */
    public JobClaimerImpl(JobManager jobManager) {
        this.jobManager = jobManager;
        JobManagerImpl jobManagerImpl = (JobManagerImpl) jobManager;
        this.jobManagerConfig = jobManagerImpl.getConfig();
        this.syncCommands = jobManagerImpl.redisConnection.sync();
    }

    @Override
    public void run() {
        // An exception thrown out of a scheduled run would cancel every later run.
        try {
            claimJob();
        } catch (Exception e) {
            STARTUPLOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e), ExceptionUtils.getRootCauseStackTrace(e));
        }
    }

    public void claimJob() {
        JobClaimerConfig jobClaimerConfig = jobManagerConfig.getJobClaimerConfig();
        // Example: with 10 jobs allowed, 7 claimed and a batch size of 5, 3 slots are left, so at
        // most 3 entries are read.
        if (numJobsClaimed < jobClaimerConfig.getMaxNumberOfJobs()) {
            int numJobSlotsLeft = jobClaimerConfig.getMaxNumberOfJobs() - numJobsClaimed;
            int jobReadEntryCount = Math.min(numJobSlotsLeft, jobClaimerConfig.getBatchSize());
            // lastConsumed asks only for entries never delivered to this group. No block is set,
            // so an empty list comes back when nothing waits.
            List<StreamMessage<String, String>> jobMessages = syncCommands.xreadgroup(
                    Consumer.from(jobClaimerConfig.getConsumerGroup(), jobClaimantId), XReadArgs.Builder.count(jobReadEntryCount),
                    XReadArgs.StreamOffset.lastConsumed(jobManagerConfig.getJobStream()));

            for (StreamMessage<String, String> jobMessage : jobMessages) {
                String jobId = jobMessage.getBody().get("jobId");
                try {
                    // Marks the job as being claimed for the heartbeat expiry, given in
                    // milliseconds.
                    syncCommands.psetex("claiming-" + jobId, jobManagerConfig.getHeartBeatConfig().getExpiry(), jobId);
                    // hmget returns values in the order asked, so index 0 is the job config name
                    // and index 1 the serialized variables.
                    List<KeyValue<String, String>> configValues = syncCommands.hmget(jobId, ConnectConfig.INSTANCE.getJobConfigKey(), ConnectConfig.INSTANCE.getJobVariablesKey());
                    JobConfig jobConfig = ConnectConfig.INSTANCE.getJobConfig(jobId, configValues.get(0).getValue(), ConnectConfig.INSTANCE.deSerializeVariables(configValues.get(1).getValue()));

                    // If building or starting the job throws, the catch below handles the entry,
                    // so nothing after this runs for a job that failed.
                    initializeJob(jobConfig);

                    // The entry leaves the stream only once its job runs.
                    syncCommands.xack(jobManagerConfig.getJobStream(), jobClaimerConfig.getConsumerGroup(), jobMessage.getId());
                    syncCommands.xdel(jobManagerConfig.getJobStream(), jobMessage.getId());
                    // Records this claimer as the job's owner once the entry is gone.
                    syncCommands.hset(jobId, ConnectConfig.INSTANCE.getJobOwnerKey(), jobClaimantId);
                } catch (Exception ex) {
                    // An entry read but not acknowledged is never read again, so a job that failed
                    // to start goes back to the end of the stream, as it stays on the list.
                    syncCommands.xack(jobManagerConfig.getJobStream(), jobClaimerConfig.getConsumerGroup(), jobMessage.getId());
                    syncCommands.xdel(jobManagerConfig.getJobStream(), jobMessage.getId());
                    ((JobManagerImpl) jobManager).addToQueue(jobId);
                    STARTUPLOGGER.error("Job : {} failed to start - MESSAGE: {} STACKTRACE: {}", jobId, ExceptionUtils.getRootCauseMessage(ex), ExceptionUtils.getRootCauseStackTrace(ex));
                }
            }
            if (!jobMessages.isEmpty()) {
                // Logged only for a batch that held entries, with the count after this batch's
                // claims.
                STARTUPLOGGER.info("{} of {} Jobs Claimed", numJobsClaimed, jobClaimerConfig.getMaxNumberOfJobs());
            }
        }
    }

    /**
     * Builds the job's producer and, unless it is a task producer, its transport channel from the
     * pipeline config; then starts it on a thread of its own. A producer whose run returns has
     * finished its job.
     */
    protected void initializeJob(JobConfig jobConfig) throws Exception {
        String jobId = jobConfig.getJobId();
        Producer producer = PipelineProvider.INSTANCE.getProducer(jobConfig.getProducerConfig().getProducerId()).getInstance(jobConfig);
        producer.setJobManager(jobManager);
        // A task producer gets no transport channel. Any other producer that is not a
        // ChangeEventProducer must be a BatchEventProducer, or the cast throws.
        if (!(producer instanceof TaskProducer)) {
            TransportChannel transportChannel = getTransportChannel(jobConfig.getPipelineConfig());
            if (producer instanceof ChangeEventProducer) {
                ((ChangeEventProducer) producer).setTransportChannel(transportChannel);
            } else {
                ((BatchEventProducer) producer).setTransportChannel(transportChannel);
            }
        }
        // init runs before the producer counts as claimed, so a failing init leaves the count and
        // runningJobs unchanged.
        producer.init();
        if (producer instanceof MetricsCollector && ((MetricsCollector) producer).metricsCollectionEnabled()) {
            MetricsReporterProvider.INSTANCE.registerMetricsCollector((MetricsCollector) producer);
        }
        // Job threads decrement the counter concurrently, and volatile alone does not make ++
        // atomic.
        synchronized (this) {
            numJobsClaimed++;
        }
        // Registered before the thread starts, so finishJob's remove always comes after this put.
        runningJobs.put(jobId, producer);
        // The first heartbeat is set before the job runs.
        beat(jobId);
        // The thread is named after the job id. finishJob runs only after run returns normally.
        new Thread(() -> {
            producer.run();
            finishJob(jobId, producer);
        }, jobId).start();
        STARTUPLOGGER.info("Job : {} started by {}", jobId, jobClaimantId);
    }

    protected TransportChannel getTransportChannel(PipelineConfig pipelineConfig) throws Exception {
        CheckpointConfig checkpointConfig = pipelineConfig.getCheckpointConfig();
        List<ChangeEventHandler> stages = new ArrayList<>();
        // One handler instance per configured stage, in the order the stages map yields them, with
        // each stage built from its own config.
        for (var handlerConfig : pipelineConfig.getStages().values()) {
            stages.add(PipelineProvider.INSTANCE.getChangeEventHandler(handlerConfig.getHandlerId()).getInstance(handlerConfig));
        }
        // The channel takes the buffer size, the configured translator, the stage list and a
        // checkpoint reader made from the checkpoint config.
        return new TransportChannel(pipelineConfig.getBufferSize(),
                PipelineProvider.INSTANCE.getEventTranslator(pipelineConfig.getEventTranslatorConfig().getTranslator()),
                stages, PipelineProvider.INSTANCE.getCheckpointReader(checkpointConfig.getProviderId()).getInstance(checkpointConfig));
    }

    /**
     * Moves a finished job from the config set to the completed jobs set and stops its heartbeat,
     * so it is neither reaped nor claimed again.
     */
    protected void finishJob(String jobId, Producer producer) {
        try {
            // A failing cleanup is logged, and the rest of the bookkeeping still runs.
            producer.cleanup();
        } catch (Exception e) {
            STARTUPLOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e), ExceptionUtils.getRootCauseStackTrace(e));
        }
        runningJobs.remove(jobId);
        // SMOVE moves the id from the config set to the completed set in one step.
        syncCommands.smove(jobManagerConfig.getJobConfigSet(), jobManagerConfig.getCompletedJobsSet(), jobId);
        syncCommands.del(jobManagerConfig.getJobHeartBeatKeyPrefix() + jobId);
        synchronized (this) {
            // Frees a slot for the next claimJob.
            numJobsClaimed--;
        }
        STARTUPLOGGER.info("Job : {} completed", jobId);
    }

    /**
     * Sets the job's heartbeat key, which expires unless renewed.
     */
    protected void beat(String jobId) {
        // The expiry comes from the claimer's heartbeat config in milliseconds, and the value
        // stored is this claimer's id.
        syncCommands.psetex(jobManagerConfig.getJobHeartBeatKeyPrefix() + jobId,
                jobManagerConfig.getJobClaimerConfig().getHeartBeatConfig().getExpiry(), jobClaimantId);
    }
}
