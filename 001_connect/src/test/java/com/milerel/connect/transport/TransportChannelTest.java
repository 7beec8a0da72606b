/*
 * Checks TransportChannel's wiring: both publish forms go through the translator, and each event
 * reaches stage A, then stage B, in publish order. For each event the stages append to one shared
 * trail list, so B's entry showing A before it proves B ran after A. The test polls because the
 * stages run on the Disruptor's own daemon threads.
 */
package com.milerel.connect.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.milerel.connect.core.config.model.HandlerConfig;
import com.milerel.connect.core.model.ChangeEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class TransportChannelTest {

    /**
     * Builds a new payload per event, with the source under "$$val" and an empty trail for the
     * stages to append to.
     */
    static class Translator extends AbstractChangeEventTranslator<String> {
        public String id() {
            return "TEST";
        }

        public void transform(ChangeEvent<Map<String, Object>> changeEvent, long sequence, String source) {
            Map<String, Object> payload = new HashMap<>();
            payload.put("$$val", source);
            payload.put("trail", new ArrayList<String>());
            changeEvent.setPayload(payload);
        }

        @Override
        public void transform(ChangeEvent<Map<String, Object>> changeEvent, long sequence, Object... objects) {
            // Folds the vararg form into one string, so ("row2", {1, 2}) becomes "row2+2", then
            // reuses the one-argument path.
            transform(changeEvent, sequence, objects[0] + "+" + ((Object[]) objects[1]).length);
        }
    }

    static class Stage implements ChangeEventHandler {
        final String id;
        final List<String> seen;

        Stage(String id, List<String> seen) {
            this.id = id;
            this.seen = seen;
        }

        public String getId() {
            return id;
        }

        /**
         * Returns itself, since each Stage already carries its id and list.
         */
        public ChangeEventHandler getInstance(HandlerConfig handlerConfig) {
            return this;
        }

        @SuppressWarnings("unchecked")
        public void onEvent(ChangeEvent<Map<String, Object>> event, long sequence, boolean endOfBatch) {
            List<String> trail = (List<String>) event.getPayload().get("trail");
            trail.add(id);
            // Records the value together with the trail so far, so B's entry shows A's id before
            // its own.
            seen.add(event.getPayload().get("$$val") + ":" + trail);
        }
    }

    @Test
    void eventsPassTheTranslatorThenEachStageInOrder() throws InterruptedException {
        List<String> first = new CopyOnWriteArrayList<>();
        List<String> second = new CopyOnWriteArrayList<>();
        // A buffer of 8, a power of two as the Disruptor needs. No checkpoint reader is given,
        // since none is read.
        TransportChannel<Object, String, Object> channel = new TransportChannel<>(8, new Translator(),
                List.of(new Stage("A", first), new Stage("B", second)), null);
        channel.publish("row1");
        channel.publish("row2", new Object[]{1, 2});
        // Waits up to 5 seconds for B, the last stage, to see both events; A has handled them by
        // then, because B follows A.
        for (long deadline = System.currentTimeMillis() + 5000; second.size() < 2 && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(10);
        }
        // A's strings were built before B appended to the trail, so they show only A.
        assertEquals(List.of("row1:[A]", "row2+2:[A]"), first);
        assertEquals(List.of("row1:[A, B]", "row2+2:[A, B]"), second);
    }
}
