/*
 * Runs a Debezium source connector for a relational database inside this process and forwards its
 * change records to a transport channel. getInstance makes a producer for a job; once the
 * transport channel is set, init picks the connector class by server type and keeps only tables
 * that have a mapper. For each kept table it reconciles the mapper's columns with JDBC metadata
 * and builds a column blacklist, then builds the connector configuration from both lists and calls
 * start. start launches the connector and one task, and run then polls that task through
 * publishEvents without end. Published records are counted in one Metric that getMetrics exposes.
 */
package com.milerel.connect.rdb.debezium.producers;

import com.milerel.connect.ConnectionProviderFactory;
import com.milerel.connect.core.ChangeEventProducer;
import com.milerel.connect.core.JobManager;
import com.milerel.connect.core.config.ConnectConfig;
import com.milerel.connect.core.config.model.JobConfig;
import com.milerel.connect.core.config.model.ProducerConfig;
import com.milerel.connect.core.model.ChangeEvent;
import com.milerel.connect.core.model.Metric;
import com.milerel.connect.mapper.ColumnField;
import com.milerel.connect.mapper.MapperConfig;
import com.milerel.connect.mapper.MapperProvider;
import com.milerel.connect.mapper.TableConfig;
import com.milerel.connect.metrics.MetricsCollector;
import com.milerel.connect.transport.TransportChannel;
import com.milerel.connect.utils.EncryptionUtil;

import io.debezium.config.Configuration;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.source.SourceConnector;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.apache.kafka.connect.source.SourceTaskContext;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RDBEventProducer implements ChangeEventProducer<ChangeEvent<Map<String, Object>>, SourceRecord, Map<String, String>>, MetricsCollector<Metric> {

    private static final Logger LOGGER = LoggerFactory.getLogger("redisconnect");

    /**
     * Key used in getColumns to look up the JDBC connection provider for the producer's connection
     * id.
     */
    private static final String CONNECTION_PROVIDER_ID = "JDBCConnectionProvider";

    /**
     * Must be set through setTransportChannel before init, because init reads its checkpoint
     * reader and publishEvents publishes through it.
     */
    protected TransportChannel<ChangeEvent, SourceRecord, Map<String, String>> transportChannel;
    protected ProducerConfig producerConfig;
    protected String jobId;
    protected String instanceId;
    protected JobManager jobManager;
    protected Class<? extends SourceConnector> connectorClass;
    protected SourceConnector sourceConnector;
    protected SourceTask sourceTask;

    /**
     * Handed to the connector task through the context built by getSourceTaskContext.
     */
    protected OffsetStorageReader offsetStorageReader;

    /**
     * Starts as the producer's "tables" list and is pruned in place by init, then joined with
     * commas into table.whitelist.
     */
    protected List<String> tableWhiteList;
    /**
     * Holds "table.column" entries for database columns that no mapper keeps; processTableConfig
     * fills it and getConfiguration joins it into column.blacklist.
     */
    protected List<String> columnBlacklist = new ArrayList<>();

    protected Configuration configuration;
    protected JsonConverter valueConverter;

    /**
     * The metric counts published records; metricList contains it only when collection is enabled
     * and stays empty otherwise.
     */
    protected boolean metricsCollectionEnabled = Boolean.FALSE;
    protected Metric metric = new Metric();
    protected List<Metric> metricList = new ArrayList<>(1);
    protected String metricsKey;

    public RDBEventProducer() {
    }

    public String getId() {
        return "RDB_EVENT_PRODUCER";
    }

    public String getInstanceId() {
        return this.instanceId;
    }

    public ProducerConfig getProducerConfig() {
        return this.producerConfig;
    }

    /**
     * Order matters: the table whitelist and column blacklist must be complete before
     * getConfiguration reads them, and the connector is instantiated before start uses it.
     */
    public void init() throws Exception {
        Properties properties = new Properties();
        // The classpath properties file maps each database server type to a connector class name.
        try (InputStream connectorClasses = this.getClass().getClassLoader().getResourceAsStream("connector-class.props")) {
            properties.load(connectorClasses);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> databaseConfig = (Map<String, Object>) ConnectConfig.INSTANCE.getEnvConfig()
                .getConnection(this.producerConfig.getConnectionId()).get("database");
        String serverType = (String) databaseConfig.get("type");

        LOGGER.info("Server type configured as - {}", serverType);
        String connectorClassName = properties.getProperty(serverType);
        this.connectorClass = (Class<? extends SourceConnector>) this.getClass().getClassLoader().loadClass(connectorClassName);

        // Entries are removed through the iterator, so the configured list must support removal.
        this.tableWhiteList = (List<String>) this.producerConfig.getValue("tables", null);
        for (Iterator<String> tableIterator = this.tableWhiteList.iterator(); tableIterator.hasNext(); ) {
            String table = tableIterator.next();
            TableConfig tableConfig = MapperProvider.INSTANCE.getTableConfig(table);

            if (tableConfig != null) {
                processTableConfig(table, tableConfig);
            } else {
                // A table with no mapper is dropped from the whitelist, so the connector does not
                // capture it.
                tableIterator.remove();
                LOGGER.warn("Mapper not configured for table : {} - removed from the whitelist", table);
            }
        }

        // With a default of TRUE and null also counted as enabled, only an explicit false turns
        // collection off.
        Boolean metricsEnabled = this.producerConfig.getBooleanValue("metricsEnabled", Boolean.TRUE);
        this.metricsCollectionEnabled = metricsEnabled == null || metricsEnabled;
        if (this.metricsCollectionEnabled) {
            this.metricsKey = this.producerConfig.getStringValue("metricsKey", null);
            this.metric.setKey(this.metricsKey);
            metricList.add(this.metric);
        }

        // Assumes the channel's checkpoint reader is a Kafka Connect OffsetStorageReader.
        this.offsetStorageReader = (OffsetStorageReader) this.transportChannel.getCheckpointReader();
        this.configuration = getConfiguration().build();
        this.valueConverter = new JsonConverter();
        // The false flag configures the converter for record values rather than keys.
        this.valueConverter.configure(this.configuration.asMap(), false);
        this.sourceConnector = this.connectorClass.getDeclaredConstructor().newInstance();
        start();
    }

    public void setJobManager(JobManager jobManager) {
        this.jobManager = jobManager;
    }

    public void start() throws Exception {
        //Instantiating connector
        this.sourceConnector.start(this.configuration.asMap());
        // Only one task is requested and only the first config is used. An empty list makes get(0)
        // throw, which the Throwable branch below logs and raises as the failure of start.
        List<Map<String, String>> taskConfigs = this.sourceConnector.taskConfigs(1);

        // Instantiating connector task
        Class<? extends Task> taskClass = this.sourceConnector.taskClass();

        try {
            // The task gets its context before it starts, so it can reach the offset reader from
            // its start method.
            this.sourceTask = (SourceTask) taskClass.getDeclaredConstructor().newInstance();
            this.sourceTask.initialize(getSourceTaskContext());
            this.sourceTask.start(taskConfigs.get(0));
        } catch (IllegalAccessException | InstantiationException t) {
            LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(t), ExceptionUtils.getRootCauseStackTrace(t));
            throw t;
        } catch (Throwable t) {
            LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(t), ExceptionUtils.getRootCauseStackTrace(t));

            String msg = "Unable to initialize and start connector's task class '" + taskClass.getName() + "' with config: "
                    + this.configuration;
            throw new Exception(msg, t);
        }
    }

    public String getJobId() {
        return this.jobId;
    }

    public void setTransportChannel(TransportChannel transportChannel) {
        this.transportChannel = transportChannel;
    }

    public TransportChannel getTransportChannel() {
        return this.transportChannel;
    }

    @Override
    public ChangeEventProducer getInstance(JobConfig jobConfig) {
        RDBEventProducer rdbEventProducer = new RDBEventProducer();
        rdbEventProducer.jobId = jobConfig.getJobId();
        rdbEventProducer.producerConfig = jobConfig.getProducerConfig();
        return rdbEventProducer;
    }

    /**
     * Returns the number of records published in one poll. A record whose publish throws is logged
     * and skipped, and later records are still sent; for example, with three records where the
     * second fails, the result is 2 and the metric grows by 2. An interrupted poll logs and
     * returns 0.
     */
    public long publishEvents() {
        long numEvents = 0;
        List<SourceRecord> changeRecords = null;

        try {
            changeRecords = this.sourceTask.poll();

            if (changeRecords != null && changeRecords.size() > 0) {
                for (SourceRecord sourceRecord : changeRecords) {
                    try {
                        this.transportChannel.publish(sourceRecord);
                        numEvents++;
                        if (this.metricsCollectionEnabled) {
                            this.metric.getCount().incrementAndGet();
                        }
                    } catch (Exception e) {
                        LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e),
                                ExceptionUtils.getRootCauseStackTrace(e));
                    }
                }
            }
        } catch (InterruptedException e) {
            LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e), ExceptionUtils.getRootCauseStackTrace(e));
        }

        return numEvents;
    }

    /**
     * Never returns. It sleeps only after a poll that published nothing, including one where every
     * publish failed, so busy periods are polled back to back.
     */
    public void run() {
        while (true) {
            long numEventsPublished = publishEvents();

            if (numEventsPublished == 0) {
                try {
                    Thread.sleep(this.producerConfig.getPollingInterval());
                } catch (InterruptedException e) {
                    LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e), ExceptionUtils.getRootCauseStackTrace(e));
                }
            }
        }
    }

    public boolean metricsCollectionEnabled() {
        return this.metricsCollectionEnabled;
    }

    public List<Metric> getMetrics() {
        return this.metricList;
    }

    /**
     * Every database column is blacklisted first, then each column the mapper keeps is taken off
     * the blacklist. The mapper's column list is changed in place.
     */
    private void processTableConfig(String table, TableConfig tableConfig) {
        Map<String, ColumnField> columnMap = getColumns(table);
        // Entries use the database's spelling of the column, e.g. table "inv.orders" with column
        // OrderId gives "inv.orders.OrderId".
        columnMap.forEach((k, colField) -> this.columnBlacklist.add(table.concat(".").concat(colField.getSrc())));

        MapperConfig mapperConfig = tableConfig.getMapper();
        // In pass-through mode the mapper's columns are rebuilt as one entry per database column,
        // in metadata order. A configured entry replaces the default mapping for its column.
        if (mapperConfig.isPassThrough()) {
            Map<String, ColumnField> preConfiguredColumns = new HashMap<>();

            if (mapperConfig.getColumns().size() > 0) {
                for (Iterator<ColumnField> columnFieldIterator = mapperConfig.getColumns().iterator(); columnFieldIterator.hasNext(); ) {
                    ColumnField columnField = columnFieldIterator.next();
                    // Keys are lower-cased to match getColumns' keys; if two configured columns
                    // share a source name, the later one wins.
                    preConfiguredColumns.put(columnField.getSrc().toLowerCase(), columnField);
                }

                // Cleared so the list is rebuilt in database column order; configured columns the
                // database lacks stay in preConfiguredColumns and are dropped.
                mapperConfig.getColumns().clear();
            }

            columnMap.forEach((k, v) -> {
                ColumnField preConfiguredColumn = preConfiguredColumns.remove(k);
                if (preConfiguredColumn == null) {
                    // A column with no configured entry maps to a target of the same name.
                    preConfiguredColumn = (ColumnField) new ColumnField().src(v.getSrc()).target(v.getSrc());
                }

                mapperConfig.getColumns().add(preConfiguredColumn);
            });
        }

        // Columns are matched case-insensitively against the lower-cased metadata keys and take the
        // database's spelling, and mapper columns unknown to the database are removed.
        for (Iterator<ColumnField> columnFieldIterator = mapperConfig.getColumns().iterator(); columnFieldIterator.hasNext(); ) {
            ColumnField columnField = columnFieldIterator.next();

            if (!columnMap.containsKey(columnField.getSrc().toLowerCase())) {
                columnFieldIterator.remove();
            } else {
                columnField.setSrc(columnMap.get(columnField.getSrc().toLowerCase()).getSrc());
                String blacklistColName = table.concat(".").concat(columnField.getSrc());
                // Taking the kept column off the blacklist lets the connector emit it.
                this.columnBlacklist.remove(blacklistColName);

                String columnName = columnField.getSrc().toLowerCase();

                // Key flag and index always come from the metadata and override any configured
                // values.
                columnField.setKey(columnMap.get(columnName).isKey());
                columnField.setIndex(columnMap.get(columnName).getIndex());

                if (columnField.getTarget() == null) {
                    columnField.setTarget(columnField.getSrc());
                }

                // Key columns never publish before-values or changed-only values; other columns
                // take the mapper-level defaults when their own setting is unset.
                if (columnField.isKey()) {
                    columnField.setPublishBefore(Boolean.FALSE);
                    columnField.setPublishOnChangeOnly(Boolean.FALSE);
                } else {
                    if (columnField.isPublishBefore() == null) {
                        columnField.setPublishBefore(mapperConfig.isPublishBefore());
                    }

                    if (columnField.isPublishOnChangeOnly() == null) {
                        columnField.setPublishOnChangeOnly(mapperConfig.isPublishChangedColumnsOnly());
                    }
                }
            }
        }
    }

    /**
     * Returns columns keyed by lower-cased name in metadata order. On SQLException it logs and
     * returns what was read so far, possibly nothing; an empty map leaves processTableConfig to
     * remove every mapper column.
     */
    private Map<String, ColumnField> getColumns(String table) {
        String connectionId = this.producerConfig.getConnectionId();
        Connection connection = (Connection) ConnectionProviderFactory.INSTANCE.getConnectionProvider(CONNECTION_PROVIDER_ID)
                .getConnection(connectionId);

        // "schema.table" yields schema and table; a name without a dot is looked up as a table
        // with a null schema.
        String[] schemaAndTable = table.split("\\.");
        Map<String, ColumnField> columnFieldMap = new LinkedHashMap<>();

        try {
            DatabaseMetaData databaseMetaData = connection.getMetaData();

            // A null catalog argument does not narrow the search by catalog, as JDBC metadata
            // defines it.
            ResultSet resultSet = databaseMetaData.getPrimaryKeys(null,
                    schemaAndTable.length == 2 ? schemaAndTable[0] : null,
                    schemaAndTable.length == 2 ? schemaAndTable[1] : schemaAndTable[0]);
            List<String> primaryKeys = new ArrayList<>();

            while (resultSet.next()) {
                primaryKeys.add(resultSet.getString("COLUMN_NAME").toLowerCase());
            }
            resultSet.close();

            // get columns
            resultSet = databaseMetaData.getColumns(null,
                    schemaAndTable.length == 2 ? schemaAndTable[0] : null,
                    schemaAndTable.length == 2 ? schemaAndTable[1] : schemaAndTable[0], null);
            // The index counts result rows from 0, e.g. the third column returned gets index 2.
            int i = 0;
            while (resultSet.next()) {
                ColumnField columnField = new ColumnField();
                columnField.setIndex(i++);
                columnField.setSrc(resultSet.getString("COLUMN_NAME"));
                // Primary-key names were lower-cased when read, so this match ignores case.
                columnField.setKey(primaryKeys.indexOf(columnField.getSrc().toLowerCase()) != -1);

                columnFieldMap.put(columnField.getSrc().toLowerCase(), columnField);
            }

            resultSet.close();
        } catch (SQLException e) {
            LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e),
                    ExceptionUtils.getRootCauseStackTrace(e));
        }

        return columnFieldMap;
    }

    /**
     * Core database settings come from the connection's "database" sub-map; tuning options come
     * from the top-level connection map, several of them with defaults.
     */
    protected Configuration.Builder getConfiguration() {
        Map<String, Object> connectionDetails = ConnectConfig.INSTANCE.getEnvConfig()
                .getConnection(this.producerConfig.getConnectionId());
        Map<String, Object> databaseConfig = (Map<String, Object>) connectionDetails.get("database");

        String password = (String) databaseConfig.get("password");
        // A value of the form ENC(x) loses its four-character prefix and trailing parenthesis,
        // e.g. "ENC(abc)" becomes "abc", and is decrypted with the secret from the system
        // property.
        if (password.startsWith("ENC(")) {
            password = password.substring(4, password.length() - 1);
            password = EncryptionUtil.decrypt(password, System.getProperty("redis.connect.secret"));
        }

        return Configuration.create()
                .with("name", this.producerConfig.getProducerId())
                .with("database.hostname", databaseConfig.get("hostname"))
                .with("database.port", databaseConfig.get("port"))
                .with("database.user", databaseConfig.get("username"))
                .with("database.password", password)
                .with("database.dbname", databaseConfig.get("db"))
                .with("database.server.id", connectionDetails.getOrDefault("database.server.id","1"))
                .with("database.server.name", databaseConfig.get("name"))
                .with("database.history", connectionDetails.getOrDefault("database.history","com.milerel.connect.rdb.debezium.NoOpDatabaseHistory"))
                .with("database.history.file.filename",connectionDetails.getOrDefault("database.history.file.filename",""))
                .with("database.history.redis.url",connectionDetails.getOrDefault("database.history.redis.url","srcConnection"))
                .with("database.history.redis.key",connectionDetails.getOrDefault("database.history.redis.key","mysql-database-history"))
                .with("include.schema.changes", connectionDetails.get("include.schema.changes"))
                .with("include.query", connectionDetails.get("include.query"))
                .with("schemas.enable", connectionDetails.get("schemas.enable"))
                .with("table.whitelist", String.join(",", this.tableWhiteList))
                .with("column.blacklist", String.join(",", this.columnBlacklist))
                .with("snapshot.mode", connectionDetails.get("snapshot.mode"))
                .with("snapshot.isolation.mode",connectionDetails.getOrDefault("snapshot.isolation.mode", "read_uncommitted"))
                .with("plugin.name",connectionDetails.getOrDefault("plugin.name", "pgoutput"))
                .with("slot.name",connectionDetails.getOrDefault("slot.name", "debezium"))
                .with("decimal.handling.mode", "double");
    }

    protected SourceTaskContext getSourceTaskContext() {
        // The context gives the task the producer's offset reader so it can read stored offsets.
        return new SourceTaskContext() {

            @Override
            public OffsetStorageReader offsetStorageReader() {
                return RDBEventProducer.this.offsetStorageReader;
            }

            @Override
            public Map<String, String> configs() {
                return null;
            }
        };
    }

}
