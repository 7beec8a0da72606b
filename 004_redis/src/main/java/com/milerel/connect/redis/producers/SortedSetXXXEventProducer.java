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
import java.util.function.Supplier;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sorted set event producer implementation. The offset (last published score) is managed by the producer itself,
 * with an optional upper bound for the scores that are read.
 */
@Getter
@Setter
@Accessors(prefix = {"m"})
public class SortedSetXXXEventProducer extends AbstractChangeEventProducer<com.milerel.connect.core.model.ChangeEvent<Map<String, Object>>, ScoredValue, Double> {

    private static final Logger LOGGER = LoggerFactory.getLogger("redisconnect");
    private double mOffset;
    // The number of members already read whose score is the offset.
    private long mReadAtOffset;
    private String mSource;
    private long mTotalMessagesPublished;
    private Metric mSourceCount = new Metric();
    private SortedSetMetricsCollector mSortedSetMetricsCollector;
    private Supplier<Long> mUpperBoundSupplier;
    private Supplier<Long> mLowerBoundSupplier;

    @Override
    public String getId() {
        return "SORTED_SET_XXX_EVENT_PRODUCER";
    }

    @Override
    public void start() throws Exception {

    }

    @Override
    public void init() {
        super.init();
        mSource = producerConfig.getSource();
        Double checkpoint = transportChannel.getCheckpoint();
        //If there is no checkpoint value, the offset starts from zero
        mOffset = checkpoint == null ? 0.0d : checkpoint.doubleValue();
        if (producerConfig.getStringValue("upperBoundSupplier", null) != null) {
            try {
                // The named class needs a public no-argument constructor; any failure is logged
                // and leaves reads unbounded above.
                mUpperBoundSupplier = (Supplier<Long>) Class.forName(producerConfig.getStringValue("upperBoundSupplier", null)).newInstance();
            } catch (Exception ex) {
                LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(ex), ExceptionUtils.getRootCauseStackTrace(ex));
            }
        }
        if (metricsCollectionEnabled && (metricsKey == null || sourceMetricsKey == null)) {
            metricsCollectionEnabled = false;
            LOGGER.warn("metricsKey and (or) sourceMetricsKey not set - Metrics collection will be disabled");
        }
        if (metricsCollectionEnabled) {
            metric.setKey(metricsKey);
            metricList.add(metric);
            mSortedSetMetricsCollector = new SortedSetMetricsCollector(mSource, sourceMetricsKey, syncCommands);
            MetricsReporterProvider.INSTANCE.registerMetricsCollector(mSortedSetMetricsCollector);
        }
    }

    @Override
    public ChangeEventProducer getInstance(JobConfig jobConfig) {
        SortedSetXXXEventProducer sortedSetEventProducer = new SortedSetXXXEventProducer();
        sortedSetEventProducer.jobId = jobConfig.getJobId();
        sortedSetEventProducer.producerConfig = jobConfig.getProducerConfig();
        return sortedSetEventProducer;
    }

    @Override
    public long publishEvents() {

        //Fetch in batches
        Limit limit = Limit.create(mReadAtOffset, batchSize);
        // The upper bound is taken once per call and is exclusive, so scores equal to the supplied
        // value wait for a later call.
        Range.Boundary upperBound = mUpperBoundSupplier == null ? Range.Boundary.unbounded() : Range.Boundary.excluding(mUpperBoundSupplier.get());
        // Members with the offset's score that an earlier call read are skipped, and the rest of
        // that score are read.
        Range range = Range.from(mReadAtOffset == 0 ? Range.Boundary.excluding(mOffset) : Range.Boundary.including(mOffset), upperBound);
        long numberOfEventsPublished = 0;
        boolean continueFetching;
        do {
            List<ScoredValue> scoredValues = syncCommands.zrangebyscoreWithScores(mSource, range, limit);
            continueFetching = false;

            for (ScoredValue scoredValue : scoredValues) {
                try {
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
                long readAtLastScore = scoredValues.stream().filter(scoredValue -> scoredValue.getScore() == lastScoredValue.getScore()).count();
                mReadAtOffset = (lastScoredValue.getScore() == mOffset ? mReadAtOffset : 0) + readAtLastScore;
                mOffset = lastScoredValue.getScore();

                //If there are still messages pending publishing, keep looping through
                if (scoredValues.size() == batchSize) {
                    continueFetching = true;
                }

                //Handling scenarios where there are many elements with the same score:
                //the batch may end in the middle of a run of elements sharing the last score.
                //In this case the range becomes "inclusive" of the last score and the elements
                //with that score that were already read are skipped via the limit offset
                range = Range.from(Range.Boundary.including(mOffset), upperBound);
                limit = Limit.create(mReadAtOffset, batchSize);

            }

            //Log
            if (numberOfEventsPublished > 0) {
                // The logged batch count is cumulative for this call, so it grows with each loop
                // round.
                LOGGER.info("Messages published in this batch : {} , total published : {} ", numberOfEventsPublished, mTotalMessagesPublished);
            }
        } while (continueFetching);

        return numberOfEventsPublished;
    }

    @Override
    public String toString() {
        return "SortedSetXXXEventProducer(offset="
                + this.getOffset()
                + ", source="
                + this.getSource()
                + ", totalMessagesPublished="
                + this.getTotalMessagesPublished()
                + ", sourceCount="
                + this.getSourceCount()
                + ", sortedSetMetricsCollector="
                + this.getSortedSetMetricsCollector()
                + ", upperBoundSupplier="
                + this.getUpperBoundSupplier()
                + ", lowerBoundSupplier="
                + this.getLowerBoundSupplier()
                + ")";
    }
}
