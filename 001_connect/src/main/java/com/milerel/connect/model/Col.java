package com.milerel.connect.model;

import lombok.Data;

/**
 * One column of an Operation: its value after the change and, where published, before it.
 */
@Data
public class Col {

    private String name;

    private String value;

    /**
     * Value before the change; for a delete it is the only value set.
     */
    private String before;

    private Boolean cdata;

    private Boolean changed;

    /**
     * Each with-method sets one field and returns this, for chained building.
     */
    public Col withName(String name) {
        this.name = name;
        return this;
    }

    public Col withValue(String value) {
        this.value = value;
        return this;
    }

    public Col withBefore(String before) {
        this.before = before;
        return this;
    }

    public Col withCDATA(Boolean cdata) {
        this.cdata = cdata;
        return this;
    }

    public Col withChanged(Boolean changed) {
        this.changed = changed;
        return this;
    }
}
