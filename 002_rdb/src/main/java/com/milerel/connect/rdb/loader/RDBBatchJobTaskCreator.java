/*
 * Splits each configured table into contiguous row ranges and registers one job per range with the
 * job manager. init opens a JDBC connection, and run calls createTasks and then cleanup to close
 * it, so each creator is used once. For every entry in the "jobs" list it counts the table's rows,
 * caps the job count at that number and stores job info with the config key, an "UNASSIGNED" owner
 * and serialized variables, including a loadQuery with the range filled in. The job manager must
 * be set before run.
 */
package com.milerel.connect.rdb.loader;

import com.milerel.connect.ConnectionProviderFactory;
import com.milerel.connect.core.JobManager;
import com.milerel.connect.core.Producer;
import com.milerel.connect.core.TaskProducer;
import com.milerel.connect.core.config.ConnectConfig;
import com.milerel.connect.core.config.model.JobConfig;
import com.milerel.connect.core.config.model.ProducerConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RDBBatchJobTaskCreator implements TaskProducer {

    private static final Logger LOGGER = LoggerFactory.getLogger("redisconnect");
    private static final String CONNECTION_PROVIDER_ID = "JDBCConnectionProvider";
    private ProducerConfig producerConfig;
    protected String jobId;
    protected String id;
    protected String instanceId;
    private JobManager jobManager;
    protected Connection connection;

    @Override
    public String getId() {
        return "RDB_TASK_CREATOR";
    }

    @Override
    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public Producer getInstance(JobConfig jobConfig) {
        RDBBatchJobTaskCreator taskCreator = new RDBBatchJobTaskCreator();
        taskCreator.producerConfig = jobConfig.getProducerConfig();
        taskCreator.jobId = jobConfig.getJobId();
        // The returned creator already carries the config, so init can run on it.
        this.producerConfig = jobConfig.getProducerConfig();
        return taskCreator;
    }

    @Override
    public ProducerConfig getProducerConfig() {
        return producerConfig;
    }

    @Override
    public String getJobId() {
        return jobId;
    }

    @Override
    public void init() throws Exception {
        this.connection = (Connection) ConnectionProviderFactory.INSTANCE.getConnectionProvider(CONNECTION_PROVIDER_ID).getConnection(producerConfig.getConnectionId());
    }

    @Override
    public void setJobManager(JobManager jobManager) {
        this.jobManager = jobManager;
    }

    @Override
    public void start() throws Exception {}

    @Override
    public void createTasks() {
        // Each map in "jobs" describes one table, with keys such as table, numJobs, jobPrefix,
        // config, keyCol, columns and loadQuery.
        List<Map<String, String>> taskConfigList = (List) producerConfig.getValue("jobs", null);
        taskConfigList.forEach(taskConfig -> {
            String table = taskConfig.get("table");
            try {
                Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) from " + table);
                resultSet.next();
                int numRecords = resultSet.getInt(1);
                // An empty table produces no jobs.
                if (numRecords > 0) {
                    // The double cast only compiles; at run time the map value must really be an
                    // Integer. A numJobs of 0 makes the division below throw ArithmeticException,
                    // which is logged and the table skipped.
                    int numJobs = (Integer) (Object) taskConfig.get("numJobs");
                    String jobPrefix = taskConfig.get("jobPrefix");
                    // Capping at the row count keeps batchSize at least 1, so no range is empty.
                    if (numRecords < numJobs)
                        numJobs = numRecords;
                    int batchSize = numRecords / numJobs;
                    // Split the table into contiguous record ranges, the last job takes the remainder
                    for (int i = 0; i < numJobs; i++) {
                        // Ranges are 1-based and inclusive: 10 rows and 3 jobs give batchSize 3
                        // and ranges 1–3, 4–6 and 7–10, the last job taking the remainder.
                        int startRecord = (i * batchSize) + 1;
                        int endRecord = numJobs == i + 1 ? numRecords : ((i + 1) * batchSize);
                        // Ids are the prefix plus a 1-based index, so prefix "emp-" gives "emp-1",
                        // "emp-2" and so on.
                        String taskId = jobPrefix.concat("" + (i + 1));
                        Map<String, String> jobInfo = new HashMap<>();
                        jobInfo.put(ConnectConfig.INSTANCE.getJobConfigKey(), taskConfig.get("config"));
                        jobInfo.put(ConnectConfig.INSTANCE.getJobOwnerKey(), "UNASSIGNED");
                        Map<String, String> variables = new HashMap<>();
                        variables.put("startRecord", String.valueOf(startRecord));
                        variables.put("endRecord", String.valueOf(endRecord));
                        variables.put("table", table);
                        variables.put("keyCol", taskConfig.get("keyCol"));
                        variables.put("columns", taskConfig.get("columns"));
                        String loadQuery = taskConfig.get("loadQuery");
                        if (loadQuery != null) {
                            // Every ${start} and ${end} is replaced, so the range filter lives
                            // entirely in the query each batch producer runs.
                            loadQuery = loadQuery.replace("${start}", String.valueOf(startRecord));
                            loadQuery = loadQuery.replace("${end}", String.valueOf(endRecord));
                        }
                        variables.put("loadQuery", loadQuery);
                        jobInfo.put(ConnectConfig.INSTANCE.getJobVariablesKey(), ConnectConfig.INSTANCE.serializeVariables(variables));
                        // One job config is written per range.
                        jobManager.setupJobConfig(taskId, jobInfo);
                    }
                }
                resultSet.close();
                statement.close();
            } catch (Exception e) {
                LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e), ExceptionUtils.getRootCauseStackTrace(e));
            }
        });
    }

    @Override
    public void cleanup() throws Exception {
        connection.close();
    }

    @Override
    public void run() {
        createTasks();
        try {
            // The connection is closed right after task creation, so a later createTasks on this
            // instance would need init again.
            cleanup();
        } catch (Exception e) {
            LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e), ExceptionUtils.getRootCauseStackTrace(e));
        }
    }
}
