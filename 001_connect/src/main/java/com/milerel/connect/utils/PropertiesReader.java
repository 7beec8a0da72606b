package com.milerel.connect.utils;

import com.milerel.connect.core.exception.RedisConnectException;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class PropertiesReader {

    /**
     * Reads cdc.properties from the config folder. A missing file is reported and gives empty
     * Properties.
     */
    public static Properties readCDCProperties() {
        Properties properties = new Properties();
        // Needs the redis.connect.configLocation system property; without it Paths.get throws,
        // which is caught like a missing file.
        try (InputStream inputStream = Files.newInputStream(Paths.get(System.getProperty("redis.connect.configLocation"), "cdc.properties"))) {
            properties.load(inputStream);
        } catch (Exception e) {
            RedisConnectException.printErrorMessage(e);
        }
        return properties;
    }
}
