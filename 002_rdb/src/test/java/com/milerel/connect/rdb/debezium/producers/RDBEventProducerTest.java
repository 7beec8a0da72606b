package com.milerel.connect.rdb.debezium.producers;

import static com.milerel.connect.rdb.RdbJobs.await;
import static com.milerel.connect.rdb.RdbJobs.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milerel.connect.core.PipelineProvider;
import com.milerel.connect.core.config.ConnectConfig;
import com.milerel.connect.core.config.model.JobConfig;
import com.milerel.connect.mapper.ColumnField;
import com.milerel.connect.mapper.MapperConfig;
import com.milerel.connect.mapper.TableConfig;
import com.milerel.connect.model.Operation;
import com.milerel.connect.rdb.RdbJobs;
import com.milerel.connect.rdb.RdbJobs.Recorder;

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
    void postgresChangesFlowAndARestartResumesFromTheCheckpoint() throws Exception {
        sql(PG, "DROP TABLE IF EXISTS public.emp", EMP, "ALTER TABLE public.emp REPLICA IDENTITY FULL",
                "INSERT INTO public.emp VALUES (1, 'Ann', 'Lee', 100.5, '111')",
                "SELECT pg_drop_replication_slot(slot_name) FROM pg_replication_slots WHERE slot_name = 'connect_emp'");
        JobConfig jobConfig = ConnectConfig.INSTANCE.getJobConfig("rdb-test-pg-" + System.nanoTime(), "cdc-postgres-job.yml", Map.of());
        ((List<String>) jobConfig.getProducerConfig().getValue("tables", null)).add("public.nomapper");
        Recorder first = new Recorder();
        RDBEventProducer producer = start(jobConfig, first);
        assertEquals(List.of("public.emp"), producer.tableWhiteList);
        await(() -> first.operations.size() == 1, producer::publishEvents);
        sql(PG, "INSERT INTO public.emp VALUES (2, 'Bob', 'Ray', 200, '222')", "UPDATE public.emp SET fname = 'Bo' WHERE empno = 2",
                "DELETE FROM public.emp WHERE empno = 1");
        // every record carries its offset: the four changes and the tombstone after the delete
        await(() -> first.checkpoints.size() == 5, producer::publishEvents);
        stop(producer);
        assertEquals("C:empno=1 fname=Ann lname=Lee salary=100.5|C:empno=2 fname=Bob lname=Ray salary=200.0|U:empno=2 fname=Bo|D:empno=1 fname=Ann lname=Lee salary=100.5",
                describe(first.operations));
        assertEquals(jobConfig.getJobId() + ":published=5", producer.getMetrics().get(0).getKey() + "=" + producer.getMetrics().get(0).getCount());
        Map<String, Object> offset = ((OffsetStorageReader) producer.getTransportChannel().getCheckpointReader()).offset(Map.of("server", "pgserver"));
        assertTrue(offset.get("lsn") instanceof Long && offset.get("txId") instanceof Long, offset.toString());

        sql(PG, "UPDATE public.emp SET lname = 'Roy' WHERE empno = 2");
        Recorder second = new Recorder();
        RDBEventProducer restarted = start(jobConfig, second);
        await(() -> second.checkpoints.size() == 1, restarted::publishEvents);
        stop(restarted);
        sql(PG, "SELECT pg_drop_replication_slot('connect_emp')");
        RdbJobs.dropCheckpoint(jobConfig);
        assertEquals("U:empno=2 lname=Roy", describe(second.operations));
    }

    @Test
    @SuppressWarnings("unchecked")
    void mariadbChangesFlowWithAnEncryptedPassword() throws Exception {
        Map<String, Object> database = (Map<String, Object>) ConnectConfig.INSTANCE.getEnvConfig().getConnection(MY).get("database");
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setPassword("rdb-test-secret");
        System.setProperty("redis.connect.secret", "rdb-test-secret");
        Object password = database.put("password", "ENC(" + encryptor.encrypt("") + ")");
        try {
            sql(MY, "DROP TABLE IF EXISTS test.orders", "CREATE TABLE test.orders (id INT PRIMARY KEY, item VARCHAR(20), qty INT, note VARCHAR(20))",
                    "INSERT INTO test.orders VALUES (1, 'pen', 1, 'a')");
            Recorder recorder = new Recorder();
            JobConfig jobConfig = ConnectConfig.INSTANCE.getJobConfig("rdb-test-my-" + System.nanoTime(), "cdc-mariadb-job.yml", Map.of());
            RDBEventProducer producer = start(jobConfig, recorder);
            await(() -> recorder.operations.size() == 1, producer::publishEvents);
            sql(MY, "INSERT INTO test.orders VALUES (2, 'ink', 5, 'b')", "UPDATE test.orders SET qty = 6 WHERE id = 2", "DELETE FROM test.orders WHERE id = 1");
            await(() -> recorder.checkpoints.size() == 5, producer::publishEvents);
            stop(producer);
            RdbJobs.dropCheckpoint(jobConfig);
            assertEquals("C:id=1 item=pen qty=1|C:id=2 item=ink qty=5|U:id=2 qty=6|D:id=1 item=pen qty=1", describe(recorder.operations));
            assertTrue(recorder.checkpoints.get(3).containsKey("file"), recorder.checkpoints.toString());
        } finally {
            database.put("password", password);
        }
    }

    @Test
    void processTableConfigMapsAllColumnsOnPassThroughAndTakesKeysFromTheDatabase() throws Exception {
        sql(PG, "DROP TABLE IF EXISTS public.emp", EMP);
        JobConfig jobConfig = ConnectConfig.INSTANCE.getJobConfig("rdb-test-ptc-" + System.nanoTime(), "cdc-postgres-job.yml", Map.of());
        Method processTableConfig = RDBEventProducer.class.getDeclaredMethod("processTableConfig", String.class, TableConfig.class);
        processTableConfig.setAccessible(true);

        RDBEventProducer passThrough = (RDBEventProducer) new RDBEventProducer().getInstance(jobConfig);
        TableConfig tableConfig = new TableConfig();
        tableConfig.setMapper(new MapperConfig().passThrough(true).publishBefore(true)
                .addColumnsItem((ColumnField) new ColumnField().src("fname").target("first").key(true))
                .addColumnsItem((ColumnField) new ColumnField().src("nosuch")));
        processTableConfig.invoke(passThrough, "public.emp", tableConfig);
        assertEquals("empno>empno key before=false changed=false|fname>first before=true changed=true|lname>lname before=true changed=true|"
                + "salary>salary before=true changed=true|ssn>ssn before=true changed=true", columns(tableConfig));
        assertEquals(List.of(), passThrough.columnBlacklist);

        RDBEventProducer mapped = (RDBEventProducer) new RDBEventProducer().getInstance(jobConfig);
        tableConfig.setMapper(new MapperConfig().publishChangedColumnsOnly(false)
                .addColumnsItem((ColumnField) new ColumnField().src("empno"))
                .addColumnsItem((ColumnField) new ColumnField().src("lname").target("last")));
        processTableConfig.invoke(mapped, "public.emp", tableConfig);
        assertEquals("empno>empno key before=false changed=false|lname>last before=false changed=false", columns(tableConfig));
        assertEquals(List.of("public.emp.fname", "public.emp.salary", "public.emp.ssn"), mapped.columnBlacklist);
    }

    private static RDBEventProducer start(JobConfig jobConfig, Recorder recorder) throws Exception {
        RDBEventProducer producer = (RDBEventProducer) PipelineProvider.INSTANCE.getProducer(jobConfig.getProducerConfig().getProducerId()).getInstance(jobConfig);
        producer.setTransportChannel(RdbJobs.channel(jobConfig, recorder));
        producer.init();
        return producer;
    }

    private static void stop(RDBEventProducer producer) {
        producer.sourceTask.stop();
        producer.sourceConnector.stop();
    }

    private static String describe(List<Operation> operations) {
        return operations.stream().map(op -> op.getType() + ":" + op.getCols().getCol().stream()
                .map(col -> col.getName() + "=" + (col.getValue() != null ? col.getValue() : col.getBefore()))
                .collect(Collectors.joining(" "))).collect(Collectors.joining("|"));
    }

    private static String columns(TableConfig tableConfig) {
        return tableConfig.getMapper().getColumns().stream().map(c -> c.getSrc() + ">" + c.getTarget() + (c.isKey() ? " key" : "")
                + " before=" + c.isPublishBefore() + " changed=" + c.isPublishOnChangeOnly()).collect(Collectors.joining("|"));
    }
}
