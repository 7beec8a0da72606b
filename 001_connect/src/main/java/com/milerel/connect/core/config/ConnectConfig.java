/*
 * Holds process-wide configuration as a single enum instance, built on first use from files in the
 * directory named by the redis.connect.configLocation system property. The constructor loads
 * JobManager.yml, then env.yml with environment-variable substitution, then the optional
 * FormatterConfig.yml. Setup.yml and per-job files are read lazily and cached. Two Jackson
 * mappers, one for JSON and one for YAML, share the same lenient settings and ColumnField mixin
 * and back the parsing helpers. Most methods log failures and return null instead of throwing, so
 * callers must handle null results.
 */
package com.milerel.connect.core.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.milerel.connect.core.config.model.EnvConfig;
import com.milerel.connect.core.config.model.HandlerConfig;
import com.milerel.connect.core.config.model.JobConfig;
import com.milerel.connect.core.config.model.JobManagerConfig;
import com.milerel.connect.core.config.model.setup.Setup;
import com.milerel.connect.core.exception.ExceptionCode;
import com.milerel.connect.core.exception.RedisConnectException;
import com.milerel.connect.mapper.ColumnField;
import com.milerel.connect.mapper.ColumnFieldMixin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.text.StringSubstitutor;
import org.apache.commons.text.lookup.StringLookupFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum ConnectConfig {
    INSTANCE;
    private static final Logger LOGGER = LoggerFactory.getLogger("redisconnect");

    /**
     * Key names are package-visible instance fields, and the getters below expose three of them.
     */
    String CONFIG_LOCATION_PROPERTY = "redis.connect.configLocation";
    String JOB_CONFIG_KEY = "jobConfig";
    String JOB_OWNER_KEY = "jobOwner";
    String JOB_VARIABLES_KEY = "jobVariables";
    String JOB_MANAGEMENT_ENABLED_PROPERTY = "redis.connect.jobManagement.enabled";
    ObjectMapper objectMapper;
    ObjectMapper yamlObjectMapper;
    boolean jobManagementEnabled;
    JobManagerConfig jobManagerConfig;
    /**
     * Raw job YAML text per jobId, cached before placeholder substitution, so after one successful
     * read a job's file is not read from disk again.
     */
    Map<String, String> rawJobConfig;
    /**
     * Parsed JobConfig per jobId; once an entry is present, getJobConfig returns it without
     * re-reading or re-substituting.
     */
    Map<String, JobConfig> jobConfigMap;
    Map<String, Map<String, Object>> formatterConfig;
    EnvConfig envConfig;
    Setup setup;
    StringSubstitutor stringSubstitutor;
    ConnectConfig() {
        // Both mappers skip unknown or ignored properties in the input rather than failing.
        objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                            .configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
                            objectMapper.addMixIn(ColumnField.class, ColumnFieldMixin.class);
        yamlObjectMapper = new ObjectMapper(new YAMLFactory())
                            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                            .configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
        yamlObjectMapper.addMixIn(ColumnField.class, ColumnFieldMixin.class);
        rawJobConfig = new HashMap<>();
        jobConfigMap = new HashMap<>();
        // Any exception here is caught by the outer handler and printed, including one from the
        // concat calls when the configLocation property is unset. Fields not yet assigned stay
        // null and jobManagementEnabled stays false. A JobManager.yml failure means env.yml and
        // the later steps are never attempted.
        try {
            try {
                jobManagerConfig = yamlObjectMapper.readValue(new File(System.getProperty(CONFIG_LOCATION_PROPERTY)
                        .concat(File.separator).concat("JobManager.yml")), JobManagerConfig.class);
            } catch (IOException e) {
                throw new RedisConnectException(ExceptionCode.JOBMANAGER_CONFIGURATION_NOT_FOUND);
            }

            try {

                File envFile = new File(System.getProperty(CONFIG_LOCATION_PROPERTY).concat(File.separator).concat("env.yml"));
                // Placeholders of the form ${NAME} in env.yml are replaced with environment
                // variables before parsing, e.g. ${HOME} becomes that variable's value, and
                // unresolved ones are left as written.
                stringSubstitutor = new StringSubstitutor(StringLookupFactory.INSTANCE.environmentVariableStringLookup());
                String contents = stringSubstitutor.replace(new String(Files.readAllBytes(envFile.toPath())));
                envConfig = yamlObjectMapper.readValue(contents, EnvConfig.class);
            } catch (IOException e) {
                throw new RedisConnectException(ExceptionCode.ENV_CONFIGURATION_NOT_FOUND);
            }
            // FormatterConfig.yml is optional; without it getFormatterConfig returns null.
            if (Files.exists(Paths.get(System.getProperty(CONFIG_LOCATION_PROPERTY), "FormatterConfig.yml"))){
                formatterConfig = yamlObjectMapper.readValue(Files.readAllBytes(Paths.get(System.getProperty(CONFIG_LOCATION_PROPERTY), "FormatterConfig.yml")),
                    Map.class);
            }

            // Defaults to true when the property is unset, and any value other than a
            // case-insensitive "true" disables job management.
            jobManagementEnabled = Boolean.parseBoolean(System.getProperty(JOB_MANAGEMENT_ENABLED_PROPERTY, "true"));
        } catch (Exception e) {
            RedisConnectException.printErrorMessage(e);
        }
    }

    public JobManagerConfig getJobManagerConfig() {
        return jobManagerConfig;
    }

    /**
     * Reads Setup.yml on the first call. A read failure is logged and null returned, and since
     * setup stays null the next call tries again.
     */
    public Setup getSetupInfo() {
        if(setup == null) {
            try {
                setup = yamlObjectMapper.readValue(new File(System.getProperty(CONFIG_LOCATION_PROPERTY)
                        .concat(File.separator).concat("Setup.yml")), Setup.class);
            } catch (IOException e) {
                LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e),
                        ExceptionUtils.getRootCauseStackTrace(e));
            }
        }
        return setup;
    }


    public boolean isJobManagementEnabled() {
        return jobManagementEnabled;
    }

    public String getJobConfigKey() {
        return JOB_CONFIG_KEY;
    }

    /**
     * If a JobConfig is cached for jobId, it is returned and jobConfigFile and variables are
     * ignored. Otherwise the raw file is read relative to the config location, ${jobId} and each
     * variable are substituted, and the result is parsed as YAML and cached. Any failure is logged
     * and null returned, and nothing is added to jobConfigMap.
     */
    public JobConfig getJobConfig(String jobId, String jobConfigFile, Map<String, String> variables) {
        JobConfig jobConfig = jobConfigMap.get(jobId);
        try {
            if (jobConfig == null) {
                String jobConfigYml = rawJobConfig.get(jobId);
                if (jobConfigYml == null) {
                    byte[] configBytes = null;
                    try {
                        configBytes = Files.readAllBytes(Paths.get(System.getProperty(CONFIG_LOCATION_PROPERTY), jobConfigFile));
                    } catch (IOException e) {
                        RedisConnectException.printErrorMessage(e);
                    }
                    // If the read failed, configBytes is null and this constructor throws, which
                    // the outer catch logs before null is returned.
                    jobConfigYml = new String(configBytes);
                    rawJobConfig.put(jobId, jobConfigYml);
                }

                // ${jobId} is replaced before the caller's variables, so a variable named jobId
                // cannot override it.
                jobConfigYml = jobConfigYml.replace("${jobId}", jobId);
                for (Map.Entry<String, String> variable : variables.entrySet()) {
                    String varValue = variable.getValue();
                    if(varValue != null) {
                        // Backslashes and double quotes are escaped so a value placed inside a
                        // double-quoted YAML scalar stays as written, e.g. a"b becomes a\"b and
                        // C:\tmp becomes C:\\tmp. Null values are skipped and their placeholder
                        // is left.
                        varValue = varValue.replace("\\", "\\\\").replace("\"", "\\\"");
                        jobConfigYml = jobConfigYml.replace("${" + variable.getKey() + "}", varValue);
                    }
                }
                jobConfig = yamlObjectMapper.readValue(jobConfigYml, JobConfig.class);
                // Each pipeline stage's configuration details receive its map key as name and the
                // owning jobId, replacing any name or jobId given in the file.
                if(jobConfig.getPipelineConfig() != null) {
                    jobConfig.getPipelineConfig().getStages().forEach((k, v) -> {
                        v.getConfigurationDetails().put("name", k);
                        v.getConfigurationDetails().put("jobId", jobId);
                    });
                }
                jobConfigMap.put(jobId, jobConfig);
            }

        } catch (Exception e) {
            LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e),
                    ExceptionUtils.getRootCauseStackTrace(e));
        }
        return jobConfig;

    }

    /**
     * Reads a file relative to the config location as text in the platform default charset, and
     * returns null if it cannot be read.
     */
    public String getScript(String scriptLocation) {
        String output = null;
        try {

            output = new String(Files.readAllBytes(Paths.get(System.getProperty(CONFIG_LOCATION_PROPERTY), scriptLocation)));
        } catch (Exception e) {
            LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e),
                    ExceptionUtils.getRootCauseStackTrace(e));
        }
        return output;
    }

    /**
     * Only looks up the cache, so it returns null for a job never loaded through the
     * three-argument overload.
     */
    public JobConfig getJobConfig(String jobId) {
        return jobConfigMap.get(jobId);
    }

    public EnvConfig getEnvConfig() {
        return envConfig;
    }

    public String getJobOwnerKey() {
        return JOB_OWNER_KEY;
    }

    public String getJobVariablesKey() {
        return JOB_VARIABLES_KEY;
    }

    /**
     * Writes the map as JSON with the JSON mapper and returns null if serialization fails.
     */
    public String serializeVariables(Map<String, String> variables) {
        String value = null;
        try {
            value = objectMapper.writeValueAsString(variables);
        } catch (JsonProcessingException e) {
            LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e),
                    ExceptionUtils.getRootCauseStackTrace(e));
        }
        return value;
    }


    public String serialize(Object o) {
        String value = null;
        try {
            value = objectMapper.writeValueAsString(o);
        } catch (JsonProcessingException e) {
            LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e),
                    ExceptionUtils.getRootCauseStackTrace(e));
        }
        return value;
    }

    /**
     * Parses JSON into a raw Map, so values keep whatever types Jackson produces rather than being
     * checked as strings; malformed input gives null.
     */
    public Map<String, String> deSerializeVariables(String variables) {
        Map<String, String> value = null;
        try {
            value = objectMapper.readValue(variables, Map.class);
        } catch (IOException e) {
            LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e),
                    ExceptionUtils.getRootCauseStackTrace(e));
        }
        return value;
    }

    public Map<String, Object> deSerialize(String variables) {
        Map<String, Object> value = null;
        try {
            value = objectMapper.readValue(variables, Map.class);
        } catch (IOException e) {
            LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e),
                    ExceptionUtils.getRootCauseStackTrace(e));
        }
        return value;
    }

    /**
     * Parses JSON into clazz with the JSON mapper and returns null on failure.
     */
    public Object deSerialize(String value, Class clazz) {
        Object returnVal = null;
        try {
            returnVal = objectMapper.readValue(value, clazz);
        } catch (IOException e) {
            LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e),
                    ExceptionUtils.getRootCauseStackTrace(e));
        }
        return returnVal;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    public ObjectMapper getYamlMapper() {
        return yamlObjectMapper;
    }

    /**
     * Converts a HandlerConfig into the requested type by writing it to JSON and reading that JSON
     * back as type. Under the lenient settings, fields the target class lacks are skipped. Returns
     * null on failure.
     */
    public  <T> T getHandlerConfig(HandlerConfig handlerConfig, Class<T> type) {
        T returnVal = null;
        try {
            String value = objectMapper.writeValueAsString(handlerConfig);
            returnVal = objectMapper.readValue(value, type);
        }
        catch (Exception e) {
            LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e),
                    ExceptionUtils.getRootCauseStackTrace(e));
        }
        return returnVal;
    }

    public Map<String, Map<String, Object>> getFormatterConfig() {
        return formatterConfig;
    }

    /**
     * A Boolean value is used as is, and any other value must equal the string "true" exactly, so
     * "TRUE" or "yes" yield false. A missing key gives defaultVal, while a key present with a null
     * value throws NullPointerException.
     */
    public boolean getBooleanValue(Map<String, Object> config, String key, Boolean defaultVal) {
        Boolean result = defaultVal;
        if(config.containsKey(key)) {
            if(config.get(key) instanceof Boolean) {
                result = Boolean.TRUE.equals(config.get(key));
            } else {
                result = config.get(key).equals("true");
            }
        }
        return result;
    }

    /**
     * Parses the value's string form, so both 30 and "30" give 30L. Non-numeric text throws
     * NumberFormatException, and a null value throws NullPointerException.
     */
    public long getLongValue(Map<String, Object> config, String key, long defaultVal) {
        Long result = defaultVal;
        if(config.containsKey(key)) {
            result = Long.valueOf(config.get(key).toString());
        }
        return result;
    }

    /**
     * Parses the same way as getLongValue but into an int, so a value beyond the int range, such
     * as "3000000000", throws NumberFormatException.
     */
    public int getIntValue(Map<String, Object> config, String key, int defaultVal) {
        int result = defaultVal;
        if(config.containsKey(key)) {
            result = Integer.valueOf(config.get(key).toString());
        }
        return result;
    }

}
