package com.milerel.connect.transport;

import com.lmax.disruptor.EventTranslatorOneArg;
import com.lmax.disruptor.EventTranslatorVararg;
import com.milerel.connect.core.model.ChangeEvent;

import java.util.Map;

/**
 * Fills a ring buffer slot from what a producer publishes. The payload holds "$$val" (what the
 * stages write) and "$$cp_val" (the checkpoint).
 */
public abstract class AbstractChangeEventTranslator<S> implements EventTranslatorOneArg<ChangeEvent<Map<String, Object>>, S>,
        EventTranslatorVararg<ChangeEvent<Map<String, Object>>> {

    /**
     * Registry key; PipelineProvider builds a new instance of this class per job.
     */
    public abstract String id();

    public abstract void transform(ChangeEvent<Map<String, Object>> changeEvent, long sequence, S source);

    /**
     * Empty by default; a translator that accepts TransportChannel.publish(Object...) has to
     * override it.
     */
    public void transform(ChangeEvent<Map<String, Object>> changeEvent, long sequence, Object... objects) {
    }

    @Override
    public void translateTo(ChangeEvent<Map<String, Object>> changeEvent, long sequence, S source) {
        // Runs on the publishing thread, before the slot is released to the stages.
        transform(changeEvent, sequence, source);
    }

    @Override
    public void translateTo(ChangeEvent<Map<String, Object>> changeEvent, long sequence, Object... objects) {
        transform(changeEvent, sequence, objects);
    }
}
