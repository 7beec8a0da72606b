/*
 * Feeds hand-built Debezium-style SourceRecords to the SOURCE_RECORD_TO_OP_TRANSLATOR and checks
 * the Operation it puts under $$val and the checkpoint it puts under $$cp_val. Column flags are
 * set on the shared public.emp mapper, and each test puts them back afterwards. The tests check
 * changed-only columns, before images, read and ignore handling, deletes, and heartbeats that
 * carry no op.
 */
package com.milerel.connect.rdb.debezium.translators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.milerel.connect.core.PipelineProvider;
import com.milerel.connect.core.model.ChangeEvent;
import com.milerel.connect.mapper.ColumnField;
import com.milerel.connect.mapper.MapperConfig;
import com.milerel.connect.mapper.MapperProvider;
import com.milerel.connect.model.Operation;
import com.milerel.connect.transport.AbstractChangeEventTranslator;

import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SourceRecordToOperationTranslatorTest {

    /**
     * Key, row, source and envelope schemas in the shape of a Debezium change record, with before
     * and after both optional rows.
     */
    private static final Schema KEY = SchemaBuilder.struct().field("empno", Schema.INT32_SCHEMA).build();
    private static final Schema ROW = SchemaBuilder.struct().field("empno", Schema.INT32_SCHEMA).field("fname", Schema.OPTIONAL_STRING_SCHEMA)
            .field("lname", Schema.OPTIONAL_STRING_SCHEMA).optional().build();
    private static final Schema SOURCE = SchemaBuilder.struct().field("schema", Schema.STRING_SCHEMA).field("table", Schema.STRING_SCHEMA)
            .field("ts_ms", Schema.INT64_SCHEMA).build();
    private static final Schema ENVELOPE = SchemaBuilder.struct().field("before", ROW).field("after", ROW).field("source", SOURCE)
            .field("op", Schema.STRING_SCHEMA).build();

    /**
     * This mapper comes from the MapperProvider singleton and is shared by every test, which is
     * why resetMapper clears its flags after each one.
     */
    private final MapperConfig mapper = MapperProvider.INSTANCE.getTableConfig("public.emp").getMapper();

    @AfterEach
    void resetMapper() {
        mapper.ignoreUpdates(false).ignoreReads(false);
        mapper.getColumns().forEach(c -> { c.setKey(null); c.setPublishBefore(null); c.setPublishOnChangeOnly(null); });
    }

    @Test
    void changedColumnsOnlyKeepsKeysAndChangesWithBeforeWhereAsked() throws Exception {
        // With before Bob/Ray and after Bo/null, empno is kept as the key with no before; fname
        // changed and publishes before, giving Bo/Bob; lname changed to null and is kept with no
        // before.
        flags(true, "fname");
        // lname changed to null: kept, though it carries no value
        assertEquals("U empno=1/null fname=Bo/Bob lname=null/null", describe(translate("u", "Bob", "Ray", "Bo", null)));
        // no before image, as without full row identity: every column with a value has changed
        assertEquals("U empno=1/null fname=Bo/null", describe(translate("u", null, null, "Bo", null)));
    }

    @Test
    void allColumnsKeepEveryAfterValueAndDropANullWithoutBefore() throws Exception {
        // With changed-only off and no before flags, lname's null after value is dropped, and
        // fname keeps Bo without a before.
        flags(false, "");
        assertEquals("U empno=1/null fname=Bo/null", describe(translate("u", "Bob", "Ray", "Bo", null)));
        // Once lname publishes before, the null after value is kept so its old value Ray can be
        // reported.
        flags(false, "lname");
        assertEquals("U empno=1/null fname=Bo/null lname=null/Ray", describe(translate("u", "Bob", "Ray", "Bo", null)));
    }

    @Test
    void readsBecomeInsertsAndIgnoredTypesOrRecordsWithoutOpGiveNoOperation() throws Exception {
        flags(true, "");
        // A snapshot read with no before image becomes a create, typed C.
        assertEquals("C empno=1/null fname=Bo/null", describe(translate("r", null, null, "Bo", null)));
        mapper.ignoreReads(true).ignoreUpdates(true);
        assertNull(translate("r", null, null, "Bo", null));
        assertNull(translate("u", "Bob", "Ray", "Bo", null));
        // The ignore flags leave a delete alone. Its values come from the before image as befores,
        // and lname, null there, is left out.
        assertEquals("D empno=null/1 fname=null/Bob", describe(translate("d", "Bob", null, null, null)));

        // A heartbeat has no op: no operation, but its offsets are the checkpoint.
        Schema heartbeat = SchemaBuilder.struct().field("ts_ms", Schema.INT64_SCHEMA).build();
        // A record whose value has no op field, sent on the heartbeat topic.
        SourceRecord record = new SourceRecord(Map.of("server", "pg"), Map.of("lsn", 8L), "__debezium-heartbeat.pg", KEY, new Struct(KEY).put("empno", 1),
                heartbeat, new Struct(heartbeat).put("ts_ms", 5L));
        ChangeEvent<Map<String, Object>> event = new ChangeEvent<>();
        PipelineProvider.INSTANCE.getEventTranslator("SOURCE_RECORD_TO_OP_TRANSLATOR").translateTo(event, 0, record);
        // The offset 8L comes back as the string 8.
        assertEquals(Map.of("lsn", "8"), event.getPayload().get("$$cp_val"));
        assertNull(event.getPayload().get("$$val"));
    }

    /** Sets the column flags as processTableConfig would: keys never changed-only nor before. */
    private void flags(boolean changedOnly, String publishBefore) {
        // Only empno is key. changedOnly applies to the other columns, and at most the one named
        // column publishes before; an empty string names none.
        for (ColumnField c : mapper.getColumns()) {
            c.setKey(c.getSrc().equals("empno"));
            c.setPublishOnChangeOnly(!c.isKey() && changedOnly);
            c.setPublishBefore(c.getSrc().equals(publishBefore));
        }
    }

    private static Operation translate(String op, String fnameBefore, String lnameBefore, String fnameAfter, String lnameAfter) throws Exception {
        // A null fnameBefore means no before image, as a table without full row identity would
        // send.
        Struct before = fnameBefore == null ? null : new Struct(ROW).put("empno", 1).put("fname", fnameBefore).put("lname", lnameBefore);
        // A delete carries only a before image.
        Struct after = op.equals("d") ? null : new Struct(ROW).put("empno", 1).put("fname", fnameAfter).put("lname", lnameAfter);
        Struct value = new Struct(ENVELOPE).put("before", before).put("after", after).put("op", op)
                .put("source", new Struct(SOURCE).put("schema", "public").put("table", "emp").put("ts_ms", 5L));
        SourceRecord record = new SourceRecord(Map.of("server", "pg"), Map.of("lsn", 7L), "pg.public.emp", KEY, new Struct(KEY).put("empno", 1), ENVELOPE, value);
        AbstractChangeEventTranslator<SourceRecord> translator = PipelineProvider.INSTANCE.getEventTranslator("SOURCE_RECORD_TO_OP_TRANSLATOR");
        ChangeEvent<Map<String, Object>> event = new ChangeEvent<>();
        translator.translateTo(event, 0, record);
        // Each translation must also copy the record's offsets, with values turned into strings,
        // so 7L becomes 7.
        assertEquals(Map.of("lsn", "7"), event.getPayload().get("$$cp_val"));
        return (Operation) event.getPayload().get("$$val");
    }

    private static String describe(Operation op) {
        // Formats each column as name=value/before after the operation type.
        return op.getType() + " " + op.getCols().getCol().stream().map(c -> c.getName() + "=" + c.getValue() + "/" + c.getBefore())
                .collect(Collectors.joining(" "));
    }
}
