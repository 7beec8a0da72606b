/*
 * Runs Debezium producers end to end against Postgres and MariaDB and checks the Redis hashes they
 * write. The Postgres test first takes a snapshot, then streams changes, then resumes from the
 * hash checkpoint after a restart. The MariaDB test does the same with an ENC-wrapped password. A
 * further test calls the private processTableConfig by reflection to check how mapper columns,
 * keys and the column blacklist are derived. Each test changes the shared ConnectConfig connection
 * maps and puts the old values back in a finally block.
 */
package com.milerel.connect.rdb.debezium.producers;

import static com.milerel.connect.rdb.RdbJobs.REDIS;
import static com.milerel.connect.rdb.RdbJobs.await;
import static com.milerel.connect.rdb.RdbJobs.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milerel.connect.core.PipelineProvider;
import com.milerel.connect.core.config.ConnectConfig;
import com.milerel.connect.core.config.model.JobConfig;
import com.milerel.connect.mapper.ColumnField;
import com.milerel.connect.mapper.MapperConfig;
import com.milerel.connect.mapper.TableConfig;
import com.milerel.connect.rdb.RdbJobs;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.junit.jupiter.api.Test;

class RDBEventProducerTest {

    private static final String PG = "postgresConnection";
    private static final String MY = "mariadbConnection";
    private static final String EMP = "CREATE TABLE public.emp (empno INT PRIMARY KEY, fname VARCHAR(20), lname VARCHAR(20), salary NUMERIC(10,2), ssn VARCHAR(11))";

    @Test
    @SuppressWarnings("unchecked")
    void postgresChangesReachTheHashesAndARestartResumesFromTheCheckpoint() throws Exception {
        // REPLICA IDENTITY FULL makes Postgres send whole before images. Dropping the connect_emp
        // slot makes the job start fresh with a snapshot.
        sql(PG, "DROP TABLE IF EXISTS public.emp", EMP, "ALTER TABLE public.emp REPLICA IDENTITY FULL",
                "INSERT INTO public.emp VALUES (1, 'Ann', 'Lee', 100.5, '111')",
                "SELECT pg_drop_replication_slot(slot_name) FROM pg_replication_slots WHERE slot_name = 'connect_emp'");
        // Removes hashes left by earlier runs so the existence checks below see only this run's
        // writes.
        REDIS.del("emp:1", "emp:2");
        // A nanoTime suffix gives each run its own job id.
        JobConfig jobConfig = ConnectConfig.INSTANCE.getJobConfig("rdb-test-pg-" + System.nanoTime(), "cdc-postgres-job.yml", Map.of());
        String checkpoint = jobConfig.getPipelineConfig().getCheckpointConfig().getCheckpoint();
        ((List<String>) jobConfig.getProducerConfig().getValue("tables", null)).add("public.nomapper");
        RDBEventProducer producer = start(jobConfig);
        // Although public.nomapper was added to the tables list just above, only public.emp
        // reaches the whitelist.
        assertEquals(List.of("public.emp"), producer.tableWhiteList);
        await(() -> REDIS.exists("emp:1") == 1, producer::publishEvents);
        // The snapshot row lands without ssn, because the emp mapper does not write that column.
        assertEquals(Map.of("empno", "1", "fname", "Ann", "lname", "Lee", "salary", "100.5"), REDIS.hgetall("emp:1"));
        sql(PG, "INSERT INTO public.emp VALUES (2, 'Bob', 'Ray', 200, '222')", "UPDATE public.emp SET fname = 'Bo' WHERE empno = 2",
                "UPDATE public.emp SET lname = NULL WHERE empno = 2", "DELETE FROM public.emp WHERE empno = 1");
        // the snapshot's offsets carry "snapshot"; a streamed change's offsets replace them
        await(() -> producer.getMetrics().get(0).getCount().get() == 6 && REDIS.exists("emp:1") == 0
                && REDIS.hexists(checkpoint, "lsn_proc") && !REDIS.hexists(checkpoint, "snapshot"), producer::publishEvents);
        stop(producer);
        // Setting lname to NULL removed that field from the hash, so row 2 is left with empno,
        // fname and salary.
        assertEquals(Map.of("empno", "2", "fname", "Bo", "salary", "200.0"), REDIS.hgetall("emp:2"));
        // the five changes and the tombstone after the delete
        assertEquals(jobConfig.getJobId() + ":published=6", producer.getMetrics().get(0).getKey() + "=" + producer.getMetrics().get(0).getCount());
        // The checkpoint reader ignores the partition it is asked for and returns the job's only
        // checkpoint.
        Map<String, Object> offset = ((OffsetStorageReader) producer.getTransportChannel().getCheckpointReader()).offset(Map.of("server", "pgserver"));
        // The reader turns digit-only strings back into Long, so lsn and txId come back as
        // numbers, as Debezium needs them to resume.
        assertTrue(offset.get("lsn") instanceof Long && offset.get("txId") instanceof Long, offset.toString());

        // A snapshot would bring back every column of the row whose hash was deleted by hand.
        REDIS.del("emp:2");
        // This change happens while no producer runs, so only streaming from the stored lsn can
        // deliver it.
        sql(PG, "UPDATE public.emp SET lname = 'Roy' WHERE empno = 2");
        RDBEventProducer restarted = start(jobConfig);
        await(() -> REDIS.exists("emp:2") == 1, restarted::publishEvents);
        stop(restarted);
        sql(PG, "SELECT pg_drop_replication_slot('connect_emp')");
        RdbJobs.dropCheckpoint(jobConfig);
        // Only the key and the changed column arrive, which shows the restart streamed the change
        // instead of taking a new snapshot.
        assertEquals(Map.of("empno", "2", "lname", "Roy"), REDIS.hgetall("emp:2"));

        // A task that cannot start fails the job's init.
        Map<String, Object> connection = ConnectConfig.INSTANCE.getEnvConfig().getConnection(PG);
        // The connection map is shared config, so the bad slot name has to be undone in the
        // finally block or later tests would inherit it.
        Object slot = connection.put("slot.name", "Bad-Slot");
        try {
            assertThrows(Exception.class, () -> start(jobConfig));
        } finally {
            connection.put("slot.name", slot);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void mariadbChangesFlowWithAnEncryptedPasswordAndARestartKeepsTheFileHistory() throws Exception {
        // This map is the live MariaDB config. Its password is replaced here and the old value is
        // put back at the end.
        Map<String, Object> database = (Map<String, Object>) ConnectConfig.INSTANCE.getEnvConfig().getConnection(MY).get("database");
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setPassword("rdb-test-secret");
        // JDBCConnectionProvider reads the secret from this property, so it must match the
        // encryptor's password.
        System.setProperty("redis.connect.secret", "rdb-test-secret");
        // put returns the previous password, which the finally block restores.
        Object password = database.put("password", "ENC(" + encryptor.encrypt("") + ")");
        try {
            sql(MY, "DROP TABLE IF EXISTS test.orders", "CREATE TABLE test.orders (id INT PRIMARY KEY, item VARCHAR(20), qty INT, note VARCHAR(20))",
                    "INSERT INTO test.orders VALUES (1, 'pen', 1, 'a'), (3, 'cap', 2, 'c')");
            REDIS.del("orders:1", "orders:2", "orders:3");
            JobConfig jobConfig = ConnectConfig.INSTANCE.getJobConfig("rdb-test-my-" + System.nanoTime(), "cdc-mariadb-job.yml", Map.of());
            String checkpoint = jobConfig.getPipelineConfig().getCheckpointConfig().getCheckpoint();
            RDBEventProducer producer = start(jobConfig);
            await(() -> REDIS.exists("orders:3") == 1, producer::publishEvents);
            sql(MY, "INSERT INTO test.orders VALUES (2, 'ink', 5, 'b')", "UPDATE test.orders SET qty = 6 WHERE id = 2", "DELETE FROM test.orders WHERE id = 1");
            // The snapshot flag leaving the checkpoint shows the job has moved from snapshot
            // offsets to streamed ones.
            await(() -> REDIS.exists("orders:1") == 0 && !REDIS.hexists(checkpoint, "snapshot"), producer::publishEvents);
            stop(producer);
            // The note column is absent because the orders mapper does not write it, and qty shows
            // the update applied after the insert.
            assertEquals(Map.of("id", "2", "item", "ink", "qty", "6"), REDIS.hgetall("orders:2"));

            // No new snapshot: the hash deleted by hand stays deleted, the row changed meanwhile arrives.
            REDIS.del("orders:2");
            // Row 3 changes while the job is stopped, and the restart has to deliver it from the
            // stored offsets.
            sql(MY, "UPDATE test.orders SET qty = 7 WHERE id = 3");
            RDBEventProducer restarted = start(jobConfig);
            await(() -> "7".equals(REDIS.hget("orders:3", "qty")), restarted::publishEvents);
            stop(restarted);
            RdbJobs.dropCheckpoint(jobConfig);
            // Row 2 was not rewritten, so the restart took no new snapshot.
            assertEquals(0, REDIS.exists("orders:2"));
        } finally {
            database.put("password", password);
        }
    }

    @Test
    void processTableConfigMapsAllColumnsOnPassThroughAndTakesKeysAndNamesFromTheDatabase() throws Exception {
        sql(PG, "DROP TABLE IF EXISTS public.emp", EMP);
        JobConfig jobConfig = ConnectConfig.INSTANCE.getJobConfig("rdb-test-ptc-" + System.nanoTime(), "cdc-postgres-job.yml", Map.of());
        // processTableConfig is private, so it is reached by reflection and made accessible.
        Method processTableConfig = RDBEventProducer.class.getDeclaredMethod("processTableConfig", String.class, TableConfig.class);
        processTableConfig.setAccessible(true);

        RDBEventProducer passThrough = (RDBEventProducer) new RDBEventProducer().getInstance(jobConfig);
        TableConfig tableConfig = new TableConfig();
        tableConfig.setMapper(new MapperConfig().passThrough(true).publishBefore(true)
                .addColumnsItem((ColumnField) new ColumnField().src("fname").target("first").key(true))
                .addColumnsItem((ColumnField) new ColumnField().src("nosuch")));
        // The pass-through run shows all five emp columns in table order. empno is marked key from
        // the primary key, not from the mapper's key(true) on fname. The column nosuch is dropped,
        // and the non-key columns take publishBefore and changed-only.
        processTableConfig.invoke(passThrough, "public.emp", tableConfig);
        assertEquals("empno>empno key before=false changed=false|fname>first before=true changed=true|lname>lname before=true changed=true|"
                + "salary>salary before=true changed=true|ssn>ssn before=true changed=true", columns(tableConfig));
        assertEquals(List.of(), passThrough.columnBlacklist);

        // A fresh producer is used so the blacklist from the first call does not carry over.
        RDBEventProducer mapped = (RDBEventProducer) new RDBEventProducer().getInstance(jobConfig);
        tableConfig.setMapper(new MapperConfig().publishChangedColumnsOnly(false)
                .addColumnsItem((ColumnField) new ColumnField().src("empno"))
                .addColumnsItem((ColumnField) new ColumnField().src("LNAME").target("last")));
        // LNAME matches lname regardless of case. publishChangedColumnsOnly(false) clears
        // changed-only, and every table column the mapper leaves out is blacklisted in the form
        // schema.table.column.
        processTableConfig.invoke(mapped, "public.emp", tableConfig);
        assertEquals("empno>empno key before=false changed=false|lname>last before=false changed=false", columns(tableConfig));
        assertEquals(List.of("public.emp.fname", "public.emp.salary", "public.emp.ssn"), mapped.columnBlacklist);
    }

    /**
     * The channel must be set before init, which starts the connector and task.
     */
    private static RDBEventProducer start(JobConfig jobConfig) throws Exception {
        RDBEventProducer producer = (RDBEventProducer) PipelineProvider.INSTANCE.getProducer(jobConfig.getProducerConfig().getProducerId()).getInstance(jobConfig);
        producer.setTransportChannel(RdbJobs.channel(jobConfig));
        producer.init();
        return producer;
    }

    private static void stop(RDBEventProducer producer) {
        // The task is stopped before the connector.
        producer.sourceTask.stop();
        producer.sourceConnector.stop();
    }

    private static String columns(TableConfig tableConfig) {
        // Renders each column as src>target, with key, before and changed flags, so a whole
        // mapping can be compared as one string.
        return tableConfig.getMapper().getColumns().stream().map(c -> c.getSrc() + ">" + c.getTarget() + (c.isKey() ? " key" : "")
                + " before=" + c.isPublishBefore() + " changed=" + c.isPublishOnChangeOnly()).collect(Collectors.joining("|"));
    }
}
