/*
 * Streams the rows of one relational table into a transport channel as a one-shot batch load.
 * getInstance builds a fresh producer per job that carries only the producer config and job id,
 * and the transport channel must be set before init because init reads the checkpoint through it.
 * init opens a JDBC connection and reads the row range, loadQuery and the "schema.table" name from
 * config, letting a checkpoint "row" override the start. It then reconciles the table's mapper
 * columns with database metadata. run executes loadQuery and publishes each row, and cleanup
 * closes the connection.
 */
package com.milerel.connect.rdb.loader;

import com.milerel.connect.ConnectionProviderFactory;
import com.milerel.connect.core.BatchEventProducer;
import com.milerel.connect.core.CheckpointReader;
import com.milerel.connect.core.JobManager;
import com.milerel.connect.core.Producer;
import com.milerel.connect.core.config.model.JobConfig;
import com.milerel.connect.core.config.model.ProducerConfig;
import com.milerel.connect.core.model.ChangeEvent;
import com.milerel.connect.mapper.ColumnField;
import com.milerel.connect.mapper.MapperConfig;
import com.milerel.connect.mapper.MapperProvider;
import com.milerel.connect.mapper.TableConfig;
import com.milerel.connect.transport.TransportChannel;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RDBBatchEventProducer implements BatchEventProducer {

    private static final Logger LOGGER = LoggerFactory.getLogger("redisconnect");
    private static final String CONNECTION_PROVIDER_ID = "JDBCConnectionProvider";
    /**
     * Receives the live ResultSet for each row in load; its checkpoint reader supplies the
     * Map<String, String> checkpoint read in init.
     */
    protected TransportChannel<ChangeEvent, ResultSet, Map<String, String>> transportChannel;
    protected ProducerConfig producerConfig;
    protected String jobId;
    protected String instanceId;
    protected JobManager jobManager;
    /**
     * Used as the JDBC fetch size, so it tunes how many rows the driver pulls per round trip, not
     * how many rows are published.
     */
    protected int batchSize;
    private Connection connection;
    /**
     * Together with endRecord this is only reported in load's completion log; the task creator
     * writes the same range into loadQuery through ${start} and ${end}.
     */
    private int startRecord;
    private int endRecord;
    private String loadQuery;
    private String fullTableName;
    private String schema;
    private String table;

    @Override
    public void setTransportChannel(TransportChannel transportChannel) {
        this.transportChannel = transportChannel;
    }

    @Override
    public TransportChannel getTransportChannel() {
        return transportChannel;
    }

    @Override
    public String getId() {
        return "RDB_BATCH_EVENT_PRODUCER";
    }

    @Override
    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public Producer getInstance(JobConfig jobConfig) {
        // A new producer is returned instead of this one, so each job keeps its own connection and
        // row range; every other field stays unset until the setters and init run.
        RDBBatchEventProducer batchEventProducer = new RDBBatchEventProducer();
        batchEventProducer.producerConfig = jobConfig.getProducerConfig();
        batchEventProducer.jobId = jobConfig.getJobId();
        return batchEventProducer;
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
        this.batchSize = producerConfig.getBatchSize();
        this.connection = (Connection) ConnectionProviderFactory.INSTANCE.getConnectionProvider(CONNECTION_PROVIDER_ID).getConnection(producerConfig.getConnectionId());
        CheckpointReader checkpointReader = transportChannel.getCheckpointReader();
        Map<String, String> checkpoint = (Map<String, String>) checkpointReader.getCheckpoint();
        // Both bounds default to 0 when the job variables omit them.
        this.startRecord = producerConfig.getIntegerValue("startRecord", 0);
        this.endRecord = producerConfig.getIntegerValue("endRecord", 0);
        this.loadQuery = producerConfig.getStringValue("loadQuery", null);
        this.fullTableName = producerConfig.getStringValue("table", "");
        // A checkpoint replaces the configured start, so with startRecord 1 and a checkpoint row
        // of "500" the log reports 500. A non-numeric value makes parseInt throw out of init.
        if (checkpoint != null && checkpoint.containsKey("row")) {
            this.startRecord = Integer.parseInt(checkpoint.get("row"));
            LOGGER.info("Recovering Job : {} - start record will be set to : {} ", jobId, this.startRecord);
        }
        // The name must contain a dot: a bare "emp" throws ArrayIndexOutOfBoundsException on index
        // 1, and "a.b.c" yields schema "a", table "b".
        schema = fullTableName.split("\\.")[0];
        table = fullTableName.split("\\.")[1];
        TableConfig tableConfig = MapperProvider.INSTANCE.getTableConfig(fullTableName);
        // With no mapper entry the column reconciliation is skipped.
        if(tableConfig!=null)
            processTableConfig(fullTableName, tableConfig);
        else
            LOGGER.warn("Mapper not configured for table : {} - No records will be processed", fullTableName);
    }

    @Override
    public void setJobManager(JobManager jobManager) {
        this.jobManager = jobManager;
    }

    @Override
    public void start() throws Exception {
    }

    @Override
    public void cleanup() throws Exception {
        connection.close();
    }

    @Override
    public void run() {
        load();
    }

    public void load() {
        try {
            Statement loadStatement = connection.createStatement();
            // The fetch size is only a hint to the driver; some drivers ignore it.
            loadStatement.setFetchSize(batchSize);
            ResultSet resultSet = loadStatement.executeQuery(loadQuery);
            while (resultSet.next()) {
                // The ResultSet itself is handed over, positioned on the current row, so the
                // channel must read the row before the next call to next() moves the cursor.
                transportChannel.publish(resultSet, new Object[] {schema, table, fullTableName});
            }
            LOGGER.info("Completed Job {} loaded from : {} endRecord : {}", jobId, startRecord, endRecord);
            resultSet.close();
            loadStatement.close();
        } catch (SQLException throwables) {
            LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(throwables), ExceptionUtils.getRootCauseStackTrace(throwables));
        } catch (Exception e) {
            LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e), ExceptionUtils.getRootCauseStackTrace(e));
        }
    }

    /**
     * Edits the table's MapperConfig in place. In pass-through mode it first rebuilds the column
     * list from every database column, then drops configured columns the table lacks and fills in
     * key, index, target and publish flags from metadata and table defaults.
     */
    private void processTableConfig(String table, TableConfig tableConfig) {
        Map<String, ColumnField> columnMap = getColumns(table);
        List<String> columnBlacklist = new ArrayList<>();
        columnMap.forEach((k, colField) -> {
            columnBlacklist.add(table.concat(".").concat(colField.getSrc()));
        });
        MapperConfig mapperConfig = tableConfig.getMapper();
        if(mapperConfig.isPassThrough()) {
            Map<String, ColumnField> preConfiguredColumns = new HashMap<>();
            if(mapperConfig.getColumns().size() > 0) {
                Iterator<ColumnField> columnFieldIterator = mapperConfig.getColumns().iterator();
                while(columnFieldIterator.hasNext()) {
                    ColumnField columnField = columnFieldIterator.next();
                    // Keys are lower-cased to match getColumns, so a configured "EMP_ID" pairs
                    // with the metadata entry "emp_id".
                    preConfiguredColumns.put(columnField.getSrc().toLowerCase(), columnField);
                }
                // Clearing first lets the rebuilt list follow metadata order with each column
                // once.
                mapperConfig.getColumns().clear();
            }
            //Add All Columns
            columnMap.forEach((k, v) -> {
                // remove() hands each configured column out at most once; entries naming columns
                // the table lacks are left behind and dropped.
                ColumnField columnField = preConfiguredColumns.remove(k);
                if(columnField == null) {
                    // Unconfigured columns get a default mapping whose target equals the database
                    // column name.
                    columnField = (ColumnField) new ColumnField().src(v.getSrc()).target(v.getSrc());
                }
                mapperConfig.getColumns().add(columnField);
            });
        }
        Iterator<ColumnField> columnFieldIterator = mapperConfig.getColumns().iterator();
        while(columnFieldIterator.hasNext()) {
            ColumnField columnField = columnFieldIterator.next();
            // Matching ignores case. The iterator's remove is used because removing through the
            // list while looping would throw ConcurrentModificationException.
            if(!columnMap.containsKey(columnField.getSrc().toLowerCase())) {
                columnFieldIterator.remove();
            } else {
                String blacklistColName = table.concat(".").concat(columnField.getSrc());
                columnBlacklist.remove(blacklistColName);
                String columnName = columnField.getSrc().toLowerCase();
                // Key status and position always come from metadata, overriding anything
                // configured.
                columnField.setKey(columnMap.get(columnName).isKey());
                columnField.setIndex(columnMap.get(columnName).getIndex());
                if (columnField.getTarget() == null)
                    columnField.setTarget(columnField.getSrc());
                // Key columns always publish only their current value, whatever the table defaults
                // say.
                if(columnField.isKey()) {
                    columnField.setPublishBefore(false);
                    columnField.setPublishOnChangeOnly(false);
                } else {
                    // A null flag means the column was not configured, so it inherits the
                    // table-level setting; an explicit false is kept.
                    if (columnField.isPublishBefore() == null)
                        columnField.setPublishBefore(mapperConfig.isPublishBefore());
                    if (columnField.isPublishOnChangeOnly() == null)
                        columnField.setPublishOnChangeOnly(mapperConfig.isPublishChangedColumnsOnly());
                }
            }
        }
    }

    /**
     * Accepts "schema.table" or a bare table name, looked up as written, so "hr.emp" looks up
     * schema hr, table emp. Returns lower-cased column names in metadata order.
     * After an SQLException it returns whatever was collected, possibly nothing.
     */
    private Map<String, ColumnField> getColumns(String table) {
        String[] schemaAndTable = table.split("\\.");
        Map<String, ColumnField> columnFieldMap = new LinkedHashMap<>();
        try {
            DatabaseMetaData databaseMetaData = connection.getMetaData();
            ResultSet resultSet = databaseMetaData.getPrimaryKeys(null, schemaAndTable.length == 2 ? schemaAndTable[0] : null, schemaAndTable.length == 2 ? schemaAndTable[1] : schemaAndTable[0]);
            List<String> primaryKeys = new ArrayList<>();
            while(resultSet.next()) {
                primaryKeys.add(resultSet.getString("COLUMN_NAME").toLowerCase());
            }
            resultSet.close();
            resultSet = databaseMetaData.getColumns(null, schemaAndTable.length == 2 ? schemaAndTable[0] : null, schemaAndTable.length == 2 ? schemaAndTable[1] : schemaAndTable[0], null);
            int i = 0;
            while(resultSet.next()) {
                ColumnField columnField = new ColumnField();
                columnField.setIndex(i++);
                columnField.setSrc(resultSet.getString("COLUMN_NAME"));
                columnField.setKey(primaryKeys.indexOf(columnField.getSrc().toLowerCase()) != -1 );
                columnFieldMap.put(columnField.getSrc().toLowerCase(), columnField);
            }
            resultSet.close();
        } catch (SQLException e) {
            LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e), ExceptionUtils.getRootCauseStackTrace(e));
        }
        return columnFieldMap;
    }
}
