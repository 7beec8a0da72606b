package com.milerel.connect.transport;

import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.EventHandlerGroup;
import com.lmax.disruptor.util.DaemonThreadFactory;
import com.milerel.connect.core.CheckpointReader;
import com.milerel.connect.core.model.ChangeEvent;

import java.util.List;
import java.util.Map;

/**
 * One job's ring buffer of bufferSize slots (a power of two). What a producer publishes is turned
 * into a ChangeEvent by the translator on the publishing thread, then handed to the stages one
 * after the other, in their order.
 */
public class TransportChannel<E, S, C> {

    private final AbstractChangeEventTranslator<S> translator;
    private final CheckpointReader<C> checkpointReader;
    private final RingBuffer<ChangeEvent<Map<String, Object>>> ringBuffer;

    public TransportChannel(int bufferSize, AbstractChangeEventTranslator<S> translator, List<ChangeEventHandler> stages,
                            CheckpointReader<C> checkpointReader) {
        this.translator = translator;
        this.checkpointReader = checkpointReader;
        // bufferSize must be a power of two or the Disruptor throws; stage threads are daemons and
        // do not keep the JVM alive.
        Disruptor<ChangeEvent<Map<String, Object>>> disruptor = new Disruptor<>(ChangeEvent::new, bufferSize, DaemonThreadFactory.INSTANCE);
        EventHandlerGroup<ChangeEvent<Map<String, Object>>> lastStage = null;
        for (ChangeEventHandler stage : stages) {
            // Each later stage waits for the one before it, so B sees an event only after A is
            // done with it.
            lastStage = lastStage == null ? disruptor.handleEventsWith(stage) : lastStage.then(stage);
        }
        // Stages are wired before start, because the Disruptor rejects handlers added once it has
        // started.
        ringBuffer = disruptor.start();
    }

    public void publish(S source) {
        ringBuffer.publishEvent(translator, source);
    }

    public void publish(Object... objects) {
        ringBuffer.publishEvent(translator, objects);
    }

    public CheckpointReader<C> getCheckpointReader() {
        return checkpointReader;
    }

    public C getCheckpoint() {
        return checkpointReader.getCheckpoint();
    }
}
