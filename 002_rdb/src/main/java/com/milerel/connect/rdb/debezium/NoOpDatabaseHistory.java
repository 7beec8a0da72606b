package com.milerel.connect.rdb.debezium;

import io.debezium.relational.history.AbstractDatabaseHistory;
import io.debezium.relational.history.HistoryRecord;

import java.util.function.Consumer;

/**
 * A database history that keeps nothing: no record is stored, none is recovered, and no history
 * ever exists. A mysql job started again from its checkpoint therefore needs a history that keeps
 * its records, set as the connection's database.history.
 */
public class NoOpDatabaseHistory extends AbstractDatabaseHistory {

    /**
     * Records are dropped here, so recoverRecords has nothing to replay.
     */
    @Override
    protected void storeRecord(HistoryRecord record) {
    }

    @Override
    protected void recoverRecords(Consumer<HistoryRecord> records) {
    }

    @Override
    public boolean exists() {
        // Both checks answer false, even after records were passed in.
        return false;
    }

    @Override
    public boolean storageExists() {
        return false;
    }
}
