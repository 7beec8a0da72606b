/*
 * Named counter with string tags.
 */
package com.milerel.connect.core.model;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class Metric {
    private String key;
    /**
     * resetCount zeroes this same AtomicLong, so code already holding it from getCount sees the
     * reset; setCount instead swaps in a new object.
     */
    private AtomicLong count=new AtomicLong(0);
    /**
     * getTags returns this map itself, so callers edit the metric's tags directly.
     */
    private Map<String,String> tags=new HashMap<>();

    public void resetCount() {
        this.count.set(0);
    }

    public String getKey() {
        return key;
    }

    public AtomicLong getCount() {
        return count;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setCount(AtomicLong count) {
        this.count = count;
    }

    public void setTags(Map<String, String> tags) {
        this.tags = tags;
    }
}
