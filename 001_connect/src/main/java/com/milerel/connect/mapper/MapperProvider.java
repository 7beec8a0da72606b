/*
 * Loads table mapping settings once, when the enum singleton is first used: it lists the .yml
 * files in a mappers folder under the configured location, validates each, parses the valid ones
 * and stores every table under its schema-qualified name. Invalid files are logged and skipped,
 * while any exception stops loading and fails creation of the enum. After that, callers only read
 * the map.
 */
package com.milerel.connect.mapper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.milerel.connect.core.ValidationProviderFactory;
import com.milerel.connect.core.config.ConnectConfig;
import com.milerel.connect.core.model.ValidationResults;
import com.milerel.connect.utils.RegexFileFilter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("All")
public enum MapperProvider {


    INSTANCE;
    private final Logger LOGGER = LoggerFactory.getLogger("redisconnect");
    private final Map<String, TableConfig> TABLE_CONFIG_MAP = new HashMap<>();

    MapperProvider(){
        processMapperConfig();
    }

    private void processMapperConfig(){
        // If the system property is unset this is null and the path becomes null/mappers, which
        // lists no files and only logs a warning.
        String CONFIG_LOCATION = System.getProperty("redis.connect.configLocation");
        try {
            final ObjectMapper yamlMapper = ConnectConfig.INSTANCE.getYamlMapper();
            final String mapperConfigLocation = CONFIG_LOCATION+File.separator+"mappers";
            LOGGER.info("Reading Mapper Config from : {}", mapperConfigLocation);
            File[] schemaMapperFiles = new File(mapperConfigLocation).listFiles(new RegexFileFilter(".yml$"));
            if (schemaMapperFiles != null && schemaMapperFiles.length > 0) {
                for(final File schemaMapperFile : schemaMapperFiles) {
                    ValidationResults validationResults = ValidationProviderFactory.INSTANCE.getValidationProvider("ConfigValidator").validate("SchemaConfig", schemaMapperFile);
                    if(validationResults.isValid()) {
                        SchemaConfig schemaConfig = yamlMapper.readValue(schemaMapperFile, SchemaConfig.class);
                        for (TableConfig tableConfig : schemaConfig.getTables()) {
                            // The key keeps the YAML's case: schema inv with table orders is
                            // stored as inv.orders, a table without a schema uses its bare name,
                            // and a later file with the same name replaces the earlier entry.
                            String fullTableName = schemaConfig.getSchema() != null ? schemaConfig.getSchema() + "." + tableConfig.getTable() : tableConfig.getTable();
                            LOGGER.info("Loaded Config for : {}", fullTableName);
                            TABLE_CONFIG_MAP.put(fullTableName, tableConfig);
                        }
                    }else{
                        LOGGER.warn("Mapper config : {} is not valid : {}",schemaMapperFile.getName(), validationResults.getValidationResult());
                    }
                }
            }
            else {
                LOGGER.warn("No config files found at location : {}", mapperConfigLocation);
            }
        }catch(Exception ex){
            LOGGER.error("Error while reading config files from location : "+CONFIG_LOCATION, ex);
            // Throwing from the constructor aborts enum initialisation, so first use of INSTANCE
            // fails with ExceptionInInitializerError.
            throw new RuntimeException(ex);
        }
    }

    public TableConfig getTableConfig(String schema , String table){
        // Upper-cases the whole key, so inv and orders look up INV.ORDERS and find only entries
        // stored in upper case; a null schema or table throws NullPointerException.
        return TABLE_CONFIG_MAP.get(schema.concat(".").concat(table).toUpperCase());
    }

    public TableConfig getTableConfig(String tableFullName){
        // Looks the name up exactly as given, with no change of case.
        return TABLE_CONFIG_MAP.get(tableFullName);
    }
}
