package com.milerel.connect.redis.producers;

import com.milerel.connect.core.ChangeEventProducer;
import com.milerel.connect.core.config.model.JobConfig;
import com.milerel.connect.core.model.Metric;
import com.milerel.connect.metrics.MetricsReporterProvider;

import io.lettuce.core.Limit;
import io.lettuce.core.Range;
import io.lettuce.core.ScoredValue;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sorted set event producer implementation. The offset (last published score) is managed by the producer itself.
 */
@Getter
@Setter
@Accessors(prefix = {"m"})
public class SortedSetEventProducer extends AbstractChangeEventProducer<com.milerel.connect.core.model.ChangeEvent<Map<String, Object>>, ScoredValue, Double> {

    // Several of the following fields are read through Lombok getters whose "m" prefix is
    // stripped, e.g. getOffset().
    private static final Logger LOGGER = LoggerFactory.getLogger("redisconnect");
    private double mOffset;
    // The number of members already read whose score is the offset.
    private long mReadAtOffset;
    private String mSource;
    private long mTotalMessagesPublished;
    private Metric mSourceCount = new Metric();
    private SortedSetMetricsCollector mSortedSetMetricsCollector;

    @Override
    public String getId() {
        return "SORTED_SET_EVENT_PRODUCER";
    }

    @Override
    public void start() throws Exception {

    }

    @Override
    public void init() {
        super.init();
        mSource = producerConfig.getSource();
        Double checkpoint = transportChannel.getCheckpoint();
        //If there is no checkpoint value, it means offset should start from the lowest...
        mOffset = checkpoint == null ? Long.MIN_VALUE : checkpoint.doubleValue();
        // Metrics need both keys; if either is missing, collection is switched off for this
        // producer.
        if (metricsCollectionEnabled && (metricsKey == null || sourceMetricsKey == null)) {
            metricsCollectionEnabled = false;
            LOGGER.warn("metricsKey and (or) sourceMetricsKey not set - Metrics collection will be disabled");
        }
        if (metricsCollectionEnabled) {
            metric.setKey(metricsKey);
            metricList.add(metric);
            // The collector reports the source size separately from this producer's own published
            // count.
            mSortedSetMetricsCollector = new SortedSetMetricsCollector(mSource, sourceMetricsKey, syncCommands);
            MetricsReporterProvider.INSTANCE.registerMetricsCollector(mSortedSetMetricsCollector);
        }
    }

    @Override
    public ChangeEventProducer getInstance(JobConfig jobConfig) {
        SortedSetEventProducer sortedSetEventProducer = new SortedSetEventProducer();
        sortedSetEventProducer.jobId = jobConfig.getJobId();
        sortedSetEventProducer.producerConfig = jobConfig.getProducerConfig();
        return sortedSetEventProducer;
    }

    @Override
    public long publishEvents() {

        // Once members with the offset's score have been read, the lower bound includes the offset
        // and those members are skipped, so a batch that ends inside a run of equal scores goes on
        // with the rest of that run.
        Range range = Range.from(mReadAtOffset == 0 ? Range.Boundary.excluding(mOffset) : Range.Boundary.including(mOffset), Range.Boundary.unbounded());
        //Fetch in batches
        Limit limit = Limit.create(mReadAtOffset, batchSize);
        // Reads at most batchSize items from the start of the range, in ascending score order.
        List<ScoredValue> scoredValues = syncCommands.zrangebyscoreWithScores(mSource, range, limit);
        long numberOfEventsPublished = 0;
        for (ScoredValue scoredValue : scoredValues) {
            try {
                // A failed publish is logged and skipped; the offset still moves past it, so the
                // item is not retried.
                super.getTransportChannel().publish(scoredValue);
                numberOfEventsPublished++;
                mTotalMessagesPublished++;
                if (metricsCollectionEnabled) {
                    metric.getCount().incrementAndGet();
                }
            } catch (Exception ex) {
                LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(ex), ExceptionUtils.getRootCauseStackTrace(ex));
            }
        }

        //Set the offset of the last scored value so we don't fetch duplicates
        if (!scoredValues.isEmpty()) {
            ScoredValue lastScoredValue = scoredValues.get(scoredValues.size() - 1);
            // The offset follows the last item read, whether or not its publish succeeded.
            long readAtLastScore = scoredValues.stream().filter(scoredValue -> scoredValue.getScore() == lastScoredValue.getScore()).count();
            mReadAtOffset = (lastScoredValue.getScore() == mOffset ? mReadAtOffset : 0) + readAtLastScore;
            mOffset = lastScoredValue.getScore();
        }

        //Log
        if (numberOfEventsPublished > 0) {
            LOGGER.info("Messages published in this batch : {} , total published : {} ", numberOfEventsPublished, mTotalMessagesPublished);
        }
        return numberOfEventsPublished;
    }

    @Override
    public String toString() {
        return "SortedSetEventProducer(offset="
                + this.getOffset()
                + ", source="
                + this.getSource()
                + ", totalMessagesPublished="
                + this.getTotalMessagesPublished()
                + ", sourceCount="
                + this.getSourceCount()
                + ", sortedSetMetricsCollector="
                + this.getSortedSetMetricsCollector()
                + ")";
    }
}
