package com.milerel.connect.format;

import java.util.Map;

public interface Formatter<I, O, C, K, V> {

    /**
     * Get Instance of formatter
     */
    Formatter getInstance();

    /**
     * Initialize the formatter
     */
    void init(C config);

    /**
     * Register configs of specific records for the formatter
     * @param config
     */
    void registerConfig(String key, Object config);

    /**
     * Format the input using the configuration registered for the key
     * @param key
     */
    O format(String transactionId, String key, I input);

    /**
     * The map-input overload returns null unless an implementation overrides it, as
     * FreemarkerFormatter does.
     */
    default O format(String transactionId, String key, Map<K, V> input) {
        return null;
    }

    String getId();

}
