/*
 * Prepares or clears the Redis keys that the connect jobs rely on, run from the command line by
 * main. stage creates a stream consumer group in STREAM mode, queues each job name on the stream
 * or list, and writes each job's config, variables and UNASSIGNED owner to a hash named after the
 * job. It also creates time-series metric keys and rules, and loads Lua scripts, storing each
 * script's digest under its configured name. clean deletes those same keys, and the connections
 * used are cached in RedisConnectionProvider and closed at the end of main.
 */
package com.milerel.connect.redis;

import com.milerel.connect.core.config.ConnectConfig;
import com.milerel.connect.core.config.ConnectSetupProvider;
import com.milerel.connect.core.config.model.setup.JobConfig;
import com.milerel.connect.core.config.model.setup.MetricAggregationRule;
import com.milerel.connect.core.config.model.setup.MetricConfig;
import com.milerel.connect.core.config.model.setup.MetricKey;
import com.milerel.connect.core.config.model.setup.ScriptConfig;
import com.milerel.connect.core.config.model.setup.Setup;
import com.milerel.redistimeseries.Aggregation;
import com.milerel.redistimeseries.RedisTimeSeries;
import com.milerel.redistimeseries.information.Info;

import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.codec.StringCodec;
import io.lettuce.core.output.StatusOutput;
import io.lettuce.core.protocol.CommandArgs;
import io.lettuce.core.protocol.CommandType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisConnectSetupProvider implements ConnectSetupProvider {

    private static final Logger STARTUPLOGGER = LoggerFactory.getLogger("startup");
    private final Setup setup;

    /**
     * Selects how jobs are queued: "STREAM" and "LIST" are acted on, and any other value queues
     * nothing but still writes the job hashes.
     */
    private String jobQueueType = null;


    public RedisConnectSetupProvider() {
        // The queue type is read from the jobQueueType system property and falls back to STREAM
        // when the property is not set.
        jobQueueType = System.getProperty("jobQueueType", "STREAM");
        this.setup = ConnectConfig.INSTANCE.getSetupInfo();
    }

    public String getStore() {
        return "Redis";
    }

    @Override
    public void clean() {

        // clean removes the stream or list, the config set, each script digest key, "metrics" and
        // each job's hash. The script keys may live on other connections.
        StatefulRedisConnection redisConnection = RedisConnectionProvider.getConnection(setup.getConnectionId());

        // Deleting the stream
        redisConnection.sync().del(setup.getJob().getStream());

        // Deleting the Job Config Set
        redisConnection.sync().del(setup.getJob().getConfigSet());
        STARTUPLOGGER.info("Cleaning Job Stream and Job Configuration from Redis Database");

        if (setup.getJob().getScriptConfig() != null && setup.getJob().getScriptConfig().size() > 0) {
            for (ScriptConfig scriptConfig : setup.getJob().getScriptConfig()) {
                StatefulRedisConnection scriptRedisConnection = RedisConnectionProvider.getConnection(scriptConfig.getConnectionId());
                scriptRedisConnection.sync().del(scriptConfig.getName());
            }
        }
        STARTUPLOGGER.info("Cleaning the Script Configuration from Redis Database");


        redisConnection.sync().del("metrics");

        // Deleting individual hash jobs details
        redisConnection.sync().del(setup.getJob().getJobConfig().stream().map(JobConfig::getName).toArray());
        STARTUPLOGGER.info("Cleaning the metrics from Redis Database");

        STARTUPLOGGER.info("Cleaning Completed.");
    }


    @Override
    public void stage() {

        // 1) Create consumer group to a stream
        if ("STREAM".equals(jobQueueType)) {
            // The group is created before jobs are queued, and only in STREAM mode, because a LIST
            // queue has no consumer groups.
            createConsumerGroup();
        }

        // 2) Populate Jobs for processing
        populateJobConfig();

        // 3) Create configuration for metrics
        populateMetricsConfig();

        // 4) To Load Lua Script
        loadLuaScript();

        STARTUPLOGGER.info("Setup Completed.");
    }

    public void updateMetricsConfig() {
        populateMetricsConfig();
    }

    protected void createConsumerGroup() {

        StatefulRedisConnection redisConnection = RedisConnectionProvider.getConnection(setup.getConnectionId());

        // XGROUP CREATE uses start id 0, so the group sees every entry on the stream; MKSTREAM
        // creates the stream if it does not exist yet.
        try {

            // Create stream if necessary
            redisConnection.sync().dispatch(CommandType.XGROUP, new StatusOutput<String, String>(StringCodec.UTF8),
                    new CommandArgs<>(StringCodec.UTF8)
                            .add("CREATE")
                            .add(setup.getJob().getStream()).add(setup.getJob().getConsumerGroup())
                            .add("0").add("MKSTREAM"));

        } catch (Exception e) {
            // An error here, such as the group already existing, is only logged, so staging goes
            // on to queue jobs.
            STARTUPLOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e), ExceptionUtils.getRootCauseStackTrace(e));
        }
    }

    protected void populateJobConfig() {

        StatefulRedisConnection redisConnection = RedisConnectionProvider.getConnection(setup.getConnectionId());

        // Add job names to the job config set
        redisConnection.sync().sadd(setup.getJob().getConfigSet(), setup.getJob().getJobConfig().stream().map(JobConfig::getName).toArray());
        STARTUPLOGGER.info("Setting Job Configuration information in Redis Database");

        // Each job is queued once and its hash written with HMSET; running stage twice queues the
        // same names again.
        setup.getJob().getJobConfig().forEach(jobConfig -> {
            switch (jobQueueType) {
                case "STREAM" : redisConnection.sync().xadd(setup.getJob().getStream(), "jobId", jobConfig.getName());
                    break;
                case "LIST" : redisConnection.sync().rpush(setup.getJob().getStream(), jobConfig.getName());
                    break;
            }

            Map<String, String> jobInfo = new HashMap<>();
            jobInfo.put(ConnectConfig.INSTANCE.getJobConfigKey(), jobConfig.getConfig());
            // Every job starts with owner UNASSIGNED, the same value the reaper checks and writes
            // back.
            jobInfo.put(ConnectConfig.INSTANCE.getJobOwnerKey(), "UNASSIGNED");
            jobInfo.put(ConnectConfig.INSTANCE.getJobVariablesKey(), ConnectConfig.INSTANCE.serializeVariables(jobConfig.getVariables()));

            // Add hash of job for variable substitution capability during job initialization
            redisConnection.sync().hmset(jobConfig.getName(), jobInfo);
            STARTUPLOGGER.info("Job Configuration Information is now Set in Redis Database");

        });

    }

    protected void populateMetricsConfig() {

        StatefulRedisConnection redisConnection = RedisConnectionProvider.getConnection(setup.getConnectionId());

        MetricConfig metricsConfig = setup.getJob().getMetrics();
        List<String> keys = new ArrayList<>();

        if (metricsConfig != null) {
            String redisConnectionId = metricsConfig.getConnectionId();
            // The metric connection's redisUrl is parsed for its host, port and password, and a
            // password-protected URL uses the longer constructor.
            String tsRedisUrl = (String) ConnectConfig.INSTANCE.getEnvConfig().getConnection(redisConnectionId).get("redisUrl");
            RedisURI redisURI = RedisURI.create(tsRedisUrl);
            RedisTimeSeries rts = null;
            if (redisURI.getPassword() != null) {
                rts = new RedisTimeSeries(redisURI.getHost(), redisURI.getPort(), 500, 100, new String(redisURI.getPassword()));
            } else {
                rts = new RedisTimeSeries(redisURI.getHost(), redisURI.getPort());
            }
            if (metricsConfig.getKeys() != null) {
                for (MetricKey metricKey : metricsConfig.getKeys()) {

                    // A key-level retention of 0 falls back to the config-wide retention. Hours
                    // become milliseconds below: 24 hours gives 24 * 3600000 = 86,400,000.
                    double retentionInHours = metricKey.getRetentionInHours() == 0 ? metricsConfig.getRetentionInHours() : metricKey.getRetentionInHours();

                    keys.add(metricKey.getKey());

                    Info info = null;
                    try {
                        // info throws when the key does not exist; that is logged, info stays
                        // null, and the key is then created.
                        info = rts.info(metricKey.getKey());
                    } catch (Exception ex) {
                        STARTUPLOGGER.error("Key : " + metricKey.getKey() + " does not exist");
                    }

                    try {
                        // Labels are passed only when some are configured; an existing key is left
                        // unchanged and only reported.
                        if (info == null) {
                            if (metricKey.getLabels() != null && metricKey.getLabels().size() > 0) {
                                rts.create(metricKey.getKey(), (long) (retentionInHours * 60 * 60 * 1000), metricKey.getLabels());
                            } else {
                                rts.create(metricKey.getKey(), (long) (retentionInHours * 60 * 60 * 1000));
                            }
                        } else {
                            STARTUPLOGGER.error("Key " + metricKey.getKey() + " already exists");
                        }

                        // Rules are attempted even for a key that already existed. A failed rule
                        // is logged and does not stop the rules after it.
                        if (metricKey.getRules() != null && metricKey.getRules().size() > 0) {
                            for (MetricAggregationRule metricAggregationRule : metricKey.getRules()) {
                                try {

                                    // The cast applies to the minutes before multiplying, so the
                                    // product is computed as a long: 5 minutes gives 5 * 60 * 1000
                                    // = 300,000 ms.
                                    rts.createRule(metricKey.getKey(), Aggregation.valueOf(metricAggregationRule.getAggregation()), (long) metricAggregationRule.getTimeBucketInMins() * 60 * 1000, metricAggregationRule.getKey());
                                } catch (Exception e) {
                                    STARTUPLOGGER.error("Error creating Rule with dest key " + metricAggregationRule.getKey());
                                }
                            }
                        }
                    } catch (Exception ex) {
                        STARTUPLOGGER.error("Key - " + metricKey.getKey() + " could not be created - " + ex.getMessage());
                    }
                }
                STARTUPLOGGER.info("Setting Metrics Configuration in Redis Database");
                // The list is deleted first so it holds only this run's keys. LPUSH puts each
                // value at the head, so the list order ends up reversed from the config order.
                redisConnection.sync().del("metrics-config-keys");
                redisConnection.sync().lpush("metrics-config-keys", keys.toArray());
            }
            // The whole metrics config is stored serialized, even when it lists no keys.
            redisConnection.sync().set("metrics-config", ConnectConfig.INSTANCE.serialize(metricsConfig));
            STARTUPLOGGER.info("Metrics Configuration is now set in Redis Database");
        }
    }

    protected void loadLuaScript() {
        STARTUPLOGGER.info("Checking for Lua Scripts if found any...");
        List<ScriptConfig> scriptConfigList = setup.getJob().getScriptConfig();
        if (scriptConfigList != null && scriptConfigList.size() > 0) {
            for (ScriptConfig scriptConfig : scriptConfigList) {
                StatefulRedisConnection redisConnection = RedisConnectionProvider.getConnection(scriptConfig.getConnectionId());
                String script = ConnectConfig.INSTANCE.getScript(scriptConfig.getLocation());
                STARTUPLOGGER.info(script);
                // SCRIPT LOAD returns the script's SHA1 digest, which is stored under the
                // configured script name; clean deletes that same key.
                String digest = redisConnection.sync().scriptLoad(script);
                redisConnection.sync().set(scriptConfig.getName(), digest);
            }
        }
    }

    public static void main(String[] args) {

        // The provider is built before the arguments are checked, so the setup info is read even
        // when no argument is given.
        RedisConnectSetupProvider cdcSetup = new RedisConnectSetupProvider();

        if (args.length == 0) {
            System.err.println("No arguments specified. Allowed arguments \"cleanup\" | \"create\"");
            STARTUPLOGGER.error("No arguments specified. Allowed arguments \"cleanup\" | \"create\"");
            return;
        }

        // An unrecognized argument falls through and does nothing, though the cached connections
        // are still shut down.
        switch (args[0]) {
            case "cleanup":
                markBeginningOfExecution(args[0]);
                cdcSetup.clean();
                break;

            case "stage":
                markBeginningOfExecution(args[0]);
                cdcSetup.stage();
                break;

            case "update-metrics-config":
                markBeginningOfExecution(args[0]);
                cdcSetup.updateMetricsConfig();
                break;
        }

        // Shuts down every cached client so the process can exit after a single command.
        RedisConnectionProvider.cleanup();

    }

    /**
     * Writes a banner to the startup log naming the command about to run.
     */
    private static void markBeginningOfExecution(String argType) {
        STARTUPLOGGER.info("##################################################################");
        STARTUPLOGGER.info("\t");

        switch (argType) {
            case "cleanup":
                STARTUPLOGGER.info("REDIS CONNECT SETUP CLEAN - Cleaning the Existing Configs which are present in Redis Database");
                break;
            case "stage":
                STARTUPLOGGER.info("REDIS CONNECT SETUP CREATE - Creating the configs in Redis Database");
                break;
            case "update-metrics-config":
                STARTUPLOGGER.info("REDIS CONNECT UPDATE METRICS CONFIG - Updating metrics");
                break;
        }

        STARTUPLOGGER.info("\t");
        STARTUPLOGGER.info("##################################################################");
    }

}
