/*
 * Holds one row change as a mutable bean whose with-methods set a field and return this, so a
 * change is built in one chained expression, as the formatter test does.
 */
package com.milerel.connect.model;

import com.milerel.connect.core.model.OperationType;

import lombok.Data;

/**
 * One row change of a table, as the translators build it and templates read it.
 */
@Data
public class Operation {

    private String schema;

    private String table;

    private Cols cols;

    private OperationType type;

    /**
     * As longs, both times stay 0 when not set, since no null marks their absence.
     */
    private long txTime;

    private long readTime;

    public Operation withSchema(String schema) {
        this.schema = schema;
        return this;
    }

    public Operation withTable(String table) {
        this.table = table;
        return this;
    }

    public Operation withCols(Cols cols) {
        this.cols = cols;
        return this;
    }

    public Operation withType(OperationType type) {
        this.type = type;
        return this;
    }

    public Operation withTxTime(long txTime) {
        this.txTime = txTime;
        return this;
    }

    public Operation withReadTime(long readTime) {
        this.readTime = readTime;
        return this;
    }
}
