/*
 * Checks that the MariaDB load task creator splits test.orders by id into ranges and stages one
 * load job for each. A stub JobManager records what is staged instead of putting it in Redis. Each
 * staged job is rebuilt from its config name and variables and run in place, and its rows are
 * checked in Redis. An empty table stages no jobs, and small tables never get an empty range.
 */
package com.milerel.connect.rdb.loader;

import static com.milerel.connect.rdb.RdbJobs.REDIS;
import static com.milerel.connect.rdb.RdbJobs.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.milerel.connect.core.BatchEventProducer;
import com.milerel.connect.core.JobManager;
import com.milerel.connect.core.PipelineProvider;
import com.milerel.connect.core.Producer;
import com.milerel.connect.core.config.ConnectConfig;
import com.milerel.connect.core.config.model.JobConfig;
import com.milerel.connect.core.model.JobInfo;
import com.milerel.connect.rdb.RdbJobs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class RDBBatchJobTaskCreatorTest {

    private static final String MY = "mariadbConnection";

    /** Keeps what the task creator stages instead of queueing it where a running connector would claim it. */
    private final Map<String, Map<String, String>> staged = new LinkedHashMap<>();
    /**
     * Only setupJobConfig does anything: it records what is staged, in order, under the job id.
     */
    private final JobManager jobManager = new JobManager() {
        public void start() { }
        public String getJobManagementStore() { return "test"; }
        public void setupJobConfig(String jobId, Map<String, String> jobInfo) { staged.put(jobId, jobInfo); }
        public List<JobInfo> getJobInfo() { return List.of(); }
    };

    @Test
    void taskCreatorStagesThreeLoadJobsThatEachLoadTheirRows() throws Exception {
        table(300);
        String prefix = "rdb-test-load-" + System.nanoTime() + "-";
        // Running the creator stages its jobs through setupJobConfig on the stub.
        creator(prefix).run();
        assertEquals(List.of(prefix + 1, prefix + 2, prefix + 3), new ArrayList<>(staged.keySet()));
        // 300 rows over three jobs give 100 ids each.
        assertEquals("1-100 101-200 201-300", ranges());
        for (int i = 0; i < 3; i++) {
            Map<String, String> jobInfo = staged.get(prefix + (i + 1));
            assertEquals("UNASSIGNED load-job.yml", jobInfo.get("jobOwner") + " " + jobInfo.get("jobConfig"));
            // Rebuilds the load job's config from the staged name and variables, as the claimer
            // does from a job hash.
            JobConfig loadConfig = ConnectConfig.INSTANCE.getJobConfig(prefix + (i + 1), jobInfo.get("jobConfig"),
                    ConnectConfig.INSTANCE.deSerializeVariables(jobInfo.get("jobVariables")));
            BatchEventProducer loader = (BatchEventProducer) PipelineProvider.INSTANCE.getProducer(loadConfig.getProducerConfig().getProducerId()).getInstance(loadConfig);
            loader.setTransportChannel(RdbJobs.channel(loadConfig));
            // The loader runs on this thread, and cleanup follows as finishJob would call it.
            loader.init();
            loader.run();
            loader.cleanup();
            String lastRow = String.valueOf(i * 100 + 100);
            // The checkpoint field row reaches the range's last id, such as 200 for the second
            // job, once the writes are done; the poll waits 10 ms between checks.
            RdbJobs.await(() -> lastRow.equals(REDIS.hget(loadConfig.getPipelineConfig().getCheckpointConfig().getCheckpoint(), "row")),
                    () -> LockSupport.parkNanos(10_000_000));
            RdbJobs.dropCheckpoint(loadConfig);
            int id = i * 100 + 1;
            // For the second job the first id is 101, so qty is 101 % 7 = 3; note is not written.
            assertEquals(Map.of("id", "" + id, "item", "item" + id, "qty", "" + id % 7), REDIS.hgetall("orders:" + id));
        }
        // All 300 rows landed across the three jobs.
        assertEquals(300, REDIS.keys("orders:*").size());

        staged.clear();
        // With the table empty, nothing is staged.
        sql(MY, "DELETE FROM test.orders");
        creator(prefix).run();
        assertEquals(Map.of(), staged);
    }

    @Test
    void rangesGiveTheRemainderToTheLastJobAndNoJobAnEmptyRange() throws Exception {
        table(10);
        creator("rdb-test-range-").createTasks();
        // Ten rows over three jobs: 10 / 3 = 3 each, and the last range takes the rest, 7 to 10.
        assertEquals("1-3 4-6 7-10", ranges());
        staged.clear();
        table(2);
        creator("rdb-test-range-").createTasks();
        // With two rows only two jobs are staged, one id each, so no job gets an empty range.
        assertEquals("1-1 2-2", ranges());
    }

    private static void table(int rows) throws Exception {
        // Clears hashes from earlier runs so counts start at zero.
        REDIS.keys("orders:*").forEach(REDIS::del);
        // seq_1_to_N is a MariaDB sequence table, so ids run from 1 to rows and qty is id % 7.
        sql(MY, "DROP TABLE IF EXISTS test.orders", "CREATE TABLE test.orders (id INT PRIMARY KEY, item VARCHAR(20), qty INT, note VARCHAR(20))",
                "INSERT INTO test.orders SELECT seq, CONCAT('item', seq), seq % 7, 'n' FROM seq_1_to_" + rows);
    }

    @SuppressWarnings("unchecked")
    private RDBBatchJobTaskCreator creator(String jobPrefix) throws Exception {
        JobConfig jobConfig = ConnectConfig.INSTANCE.getJobConfig(jobPrefix + "creator-" + System.nanoTime(), "load-task-creator.yml", Map.of());
        ((List<Map<String, Object>>) jobConfig.getProducerConfig().getValue("jobs", null)).get(0).put("jobPrefix", jobPrefix);
        Producer creator = PipelineProvider.INSTANCE.getProducer(jobConfig.getProducerConfig().getProducerId()).getInstance(jobConfig);
        // The stub manager has to be set before init, since staging goes through it.
        creator.setJobManager(jobManager);
        creator.init();
        return (RDBBatchJobTaskCreator) creator;
    }

    private String ranges() {
        // Reads each staged job's startRecord and endRecord in the order staged.
        return staged.values().stream().map(info -> ConnectConfig.INSTANCE.deSerializeVariables(info.get("jobVariables")))
                .map(v -> v.get("startRecord") + "-" + v.get("endRecord")).collect(Collectors.joining(" "));
    }
}
