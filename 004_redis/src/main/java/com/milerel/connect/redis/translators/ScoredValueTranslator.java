package com.milerel.connect.redis.translators;

import com.milerel.connect.core.model.ChangeEvent;
import com.milerel.connect.transport.AbstractChangeEventTranslator;

import io.lettuce.core.ScoredValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns a sorted set member read by the sorted set producers into an event: "$$val" is the member
 * and "$$cp_val" its score as text.
 */
public class ScoredValueTranslator extends AbstractChangeEventTranslator<ScoredValue> {

    public String id() {
        return "SCORED_VALUE_TRANSLATOR";
    }

    @Override
    public void transform(ChangeEvent<Map<String, Object>> changeEvent, long sequence, ScoredValue scoredValue) {
        // The payload map is reused from one event to the next.
        Map<String, Object> eventPayload = changeEvent.getPayload();
        changeEvent.clear();
        // The first event may carry no map yet. Later events reuse the map and empty it, so no key
        // from the previous event survives.
        if (eventPayload == null) {
            eventPayload = new HashMap<>();
        } else {
            eventPayload.clear();
        }
        changeEvent.setPayload(eventPayload);
        eventPayload.put("$$val", scoredValue.getValue());
        // The score is rendered as Java renders a double: 2 becomes "2.0", the text the checkpoint
        // writer stores.
        eventPayload.put("$$cp_val", String.valueOf(scoredValue.getScore()));
    }
}
