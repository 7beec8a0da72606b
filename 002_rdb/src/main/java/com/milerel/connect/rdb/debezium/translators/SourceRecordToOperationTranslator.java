/*
 * Translates a Kafka Connect SourceRecord from a Debezium change stream into an Operation kept
 * under "$$val" in a reusable change event, along with a checkpoint of the source offset under
 * "$$cp_val". The key and value are wrapped in one struct and round-tripped through schemaless
 * JSON, so nested data turns into plain HashMaps from which the "op" code, the source table, the
 * schema and ts_ms are read. The table's MapperConfig decides which operation types pass and which
 * columns are copied, and from which image. skippedTables persists across calls so the
 * missing-mapper warning is logged once per table.
 */
package com.milerel.connect.rdb.debezium.translators;

import com.milerel.connect.core.model.ChangeEvent;
import com.milerel.connect.core.model.OperationType;
import com.milerel.connect.mapper.ColumnField;
import com.milerel.connect.mapper.DatatypeHelper;
import com.milerel.connect.mapper.MapperConfig;
import com.milerel.connect.mapper.MapperProvider;
import com.milerel.connect.mapper.TableConfig;
import com.milerel.connect.model.Col;
import com.milerel.connect.model.Cols;
import com.milerel.connect.model.Operation;
import com.milerel.connect.transport.AbstractChangeEventTranslator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceRecordToOperationTranslator extends AbstractChangeEventTranslator<SourceRecord> {
    private static final Logger LOGGER = LoggerFactory.getLogger("redisconnect");
    /**
     * With schemas disabled, the JSON holds only data, so toConnectData returns maps rather than
     * Structs.
     */
    protected final JsonConverter valueConverter;
    /**
     * Full names of tables already reported as having no mapper; entries are added and never
     * removed.
     */
    protected final Set<String> skippedTables = new HashSet<>();

    public SourceRecordToOperationTranslator() {
        valueConverter = new JsonConverter();
        final Map<String, String> config = new HashMap<>();
        config.put("schemas.enable", "false");
        valueConverter.configure(config, false);
    }

    public String id() {
        return "SOURCE_RECORD_TO_OP_TRANSLATOR";
    }

    @Override
    public void translateTo(ChangeEvent<Map<String, Object>> mapChangeEvent, long sequence, Object... objects) {
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public void transform(ChangeEvent<Map<String, Object>> changeEvent, long sequence, SourceRecord sourceRecord) {
        // The payload and checkpoint maps are reused in the same way as in the ResultSet
        // translator: a reused payload must already hold a "$$cp_val" map.
        Map<String, String> checkpoint = null;
        Map<String, Object> eventPayload = changeEvent.getPayload();
        changeEvent.clear();

        if (eventPayload == null) {
            checkpoint = new HashMap<>();
            eventPayload = new HashMap<>();
        } else {
            checkpoint = (HashMap<String, String>) eventPayload.get("$$cp_val");
            checkpoint.clear();
            eventPayload.clear();
        }
        changeEvent.setPayload(eventPayload);
        eventPayload.put("$$cp_val", checkpoint);

        Schema schema = null;
        // A record with no key schema returns here, leaving the event with an empty checkpoint and
        // no operation.
        if (sourceRecord.keySchema() == null) {
            return;
        }
        // Without a value schema, the struct has only a "key" field, and "value" is absent from
        // the converted map.
        if (sourceRecord.valueSchema()!= null) {
            schema = SchemaBuilder.struct()
                    .field("key", sourceRecord.keySchema())
                    .field("value", sourceRecord.valueSchema())
                    .build();
        } else {
            schema = SchemaBuilder.struct()
                    .field("key", sourceRecord.keySchema())
                    .build();
        }
        Struct message = new Struct(schema);
        message.put("key", sourceRecord.key());
        if (null != sourceRecord.value()) {
            message.put("value", sourceRecord.value());
        }

        // round-trip through JSON to get the record as plain maps
        byte[] payload = valueConverter.fromConnectData("", schema, message);
        SchemaAndValue row = valueConverter.toConnectData("", payload);

        // The decoded map has a "key" entry and, when the record had a value, a "value" entry
        // holding the change envelope.
        HashMap<String, Object> operation = (HashMap<String, Object>) row.value();
        String schemaOfTable = "";
        String tableName = "";
        long txTime = 0;
        char operationType = ' ';

        HashMap<String, Object> values = (HashMap<String, Object>) operation.get("value");
        HashMap<String, Object> source = new HashMap<>();
        if (values != null) {
            // The first character of the "op" field is used: c, u, d or r. A record without one,
            // such as a schema change or a heartbeat, keeps the blank type and gives no operation.
            operationType  = values.get("op") != null ? ((String)values.get("op")).charAt(0) : operationType;

            source = (HashMap<String, Object>) values.get("source");
            if (source != null) {
                tableName = (String) source.get("table");
                // Sources that report no schema use their database name instead, so {db:
                // "inventory", table: "customers"} gives "inventory.customers".
                schemaOfTable = source.get("schema")  != null? (String) source.get("schema"): (String) source.get("db");
                txTime = (Long)source.get("ts_ms");
            }

        }
        // When there is no value or no source block, the name is just "." and the op type stays
        // blank.
        String fullTableName = schemaOfTable+"."+tableName;
        TableConfig tc = MapperProvider.INSTANCE.getTableConfig(fullTableName);
        Operation op = null;
        // Every non-null offset entry is copied as a string, so the checkpoint mirrors the source
        // offset.
        if (sourceRecord.sourceOffset() != null ) {
            for (Map.Entry<String, ?> entry : sourceRecord.sourceOffset().entrySet()) {
                if (entry.getValue() != null) {
                    checkpoint.put(entry.getKey(), entry.getValue().toString());
                }
            }
            // These keys are written again with casts, which require change_lsn and commit_lsn to
            // be Strings and event_serial_no to be a Long.
            if (sourceRecord.sourceOffset().containsKey("change_lsn")) {
                checkpoint.put("change_lsn", (String)sourceRecord.sourceOffset().get("change_lsn"));
            }
            if (sourceRecord.sourceOffset().containsKey("commit_lsn")) {
                checkpoint.put("commit_lsn", (String)sourceRecord.sourceOffset().get("commit_lsn"));
            }
            if (sourceRecord.sourceOffset().containsKey("event_serial_no")) {
                checkpoint.put("event_serial_no", ((Long)sourceRecord.sourceOffset().get("event_serial_no")).toString());
            }
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Processing Record for table : {} - operationType : {} , change_lsn : {} , commit_lsn and event_serial_no : {}", fullTableName, operationType, checkpoint.get("change_lsn"), checkpoint.get("commit_lsn"), checkpoint.get("event_serial_no"));
            }
        }
        else {
            LOGGER.warn("Source Offset information not available for table: {} , operationType : {} ", fullTableName, operationType);
        }
        // "$$val" holds null until an operation is built below.
        eventPayload.put("$$val", op);
        changeEvent.setPayload(eventPayload);
        if (tc != null) {
            MapperConfig mc = tc.getMapper();
            // snapshot reads are treated as inserts unless reads are ignored
            if (operationType=='r' && !mc.isIgnoreReads()) {
                operationType='c';
            }
            if ((operationType == 'c' && !mc.isIgnoreInserts()) ||
                    (operationType=='u' && !mc.isIgnoreUpdates()) ||
                    (operationType == 'd' && !mc.isIgnoreDeletes())) {
                boolean publishMessage = Boolean.FALSE;

                Cols cols = new Cols();
                op = new Operation()
                        .withSchema(schemaOfTable)
                        .withTable(tableName)
                        .withCols(cols)
                        .withType(OperationType.valueOf(Character.toString(operationType).toUpperCase()))
                        .withTxTime(txTime)
                        .withReadTime(System.currentTimeMillis());

                HashMap<String, Object> afterValues = (HashMap<String, Object>) values.get("after");
                HashMap<String, Object> beforeValues = (HashMap<String, Object>) values.get("before");

                // Columns are added in the mapper's column order, and only mapped columns are ever
                // copied.
                for (ColumnField cf: mc.getColumns()) {
                    switch (operationType) {
                        // Inserts take values from the after image, skipping null ones.
                        case 'c':
                            publishMessage = Boolean.TRUE;
                            Object value = afterValues.get(cf.getSrc());
                            if (value != null) {
                                cols.withCol(new Col()
                                        .withName(cf.getTarget())
                                        .withCDATA(cf.isIsCDATA())
                                        .withValue(DatatypeHelper.getValue(value, cf.getType())));
                            }
                            break;
                        // Deletes carry values only as before values taken from the before image.
                        case 'd':
                            publishMessage = Boolean.TRUE;
                            value = beforeValues.get(cf.getSrc());
                            if (value != null) {
                                cols.withCol(new Col()
                                        .withName(cf.getTarget())
                                        .withCDATA(cf.isIsCDATA())
                                        .withBefore(DatatypeHelper.getValue(value, cf.getType())));
                            }
                            break;
                        case 'u':
                            // Without full row identity the source sends no before image: every
                            // before value is then null.
                            Object beforeValue = beforeValues != null ? beforeValues.get(cf.getSrc()) : null;
                            Object afterValue = afterValues.get(cf.getSrc());
                            // before 5 and after 7 count as changed, as do before null and after
                            // 7, or before 5 and after null; only both null, or two equal values,
                            // count as unchanged.
                            boolean valueChanged = (beforeValue != null && !beforeValue.equals(afterValue))
                                    || (beforeValue == null && afterValue != null);
                            if (valueChanged) {
                                publishMessage = Boolean.TRUE;
                            }
                            Col col = new Col()
                                    .withName(cf.getTarget())
                                    .withCDATA(cf.isIsCDATA())
                                    .withChanged(valueChanged);
                            // In change-only mode an unchanged column is dropped entirely, and a
                            // changed one may still carry neither value when both its values are
                            // null.
                            if (cf.isPublishOnChangeOnly()) {
                                if (valueChanged) {
                                    if (afterValue != null) {
                                        col.withValue(DatatypeHelper.getValue(afterValue, cf.getType()));
                                    }
                                    if (cf.isPublishBefore() && beforeValue != null) {
                                        col.withBefore(DatatypeHelper.getValue(beforeValue, cf.getType()));
                                    }
                                    cols.withCol(col);
                                }
                            } else {
                                // Otherwise a column is kept when it has an after value or a
                                // before value that is to be published, and it is flagged
                                // unchanged where that applies.
                                boolean addCol = false;
                                if (afterValue != null) {
                                    col.withValue(DatatypeHelper.getValue(afterValue, cf.getType()));
                                    addCol = true;
                                }
                                if (cf.isPublishBefore() && beforeValue != null) {
                                    addCol = true;
                                    col.withBefore(DatatypeHelper.getValue(beforeValue, cf.getType()));
                                }
                                if (addCol) {
                                    cols.withCol(col);
                                }
                            }
                            break;

                    }
                }
                // An operation with no columns is still stored and published below; only a debug
                // line marks it.
                if(cols.getCol() == null || cols.getCol().size()==0) {
                    LOGGER.debug("Operation for table ");
                }
            }
            else {
                LOGGER.debug("Operation type : {} ignored for table : {}", operationType , fullTableName);
            }
        }
        else {
            // Only the first record for an unmapped table logs a warning; later ones are skipped
            // silently.
            if (!skippedTables.contains(fullTableName)) {
                LOGGER.warn("No Mapper found for table : {} - all changes for this table will be skipped", fullTableName);
                skippedTables.add(fullTableName);
            }
        }
        // The event's operation type comes from the built operation, such as D for a delete.
        if(op != null) {
            changeEvent.setOperation(op.getType());
            eventPayload.put("$$val", op);
            changeEvent.setPayload(eventPayload);
        }
        else {
            // Reached for ignored op types, unmapped tables and records without a usable "op"
            // code.
            LOGGER.warn("Could not translate change event for table : {} , at source offset :  {}", fullTableName, sourceRecord.sourceOffset());
        }
    }
}
