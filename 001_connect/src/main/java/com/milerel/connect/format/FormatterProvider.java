/*
 * Builds, once at class load, the table mapping a record key to the formatter that renders it.
 * Formatter implementations are found through ServiceLoader, initialized with no config and
 * indexed by getId. The formatter section of ConnectConfig then registers the default entry and
 * every other key on the formatter each names, and format dispatches by key, falling back to the
 * default.
 */
package com.milerel.connect.format;

import com.milerel.connect.core.config.ConnectConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

public class FormatterProvider<I, O, C, KEY, VALUE> {

    private final static Map<String, Formatter> FORMATTER_MAP = new HashMap<>();

    private final static Map<String, Formatter> FORMATTER_FOR_KEY = new HashMap<>();

    private final static String DEFAULT_FORMATTER_KEY = "default";

    private final static String FORMATTER = "formatter";

    /**
     * Declared after the two maps so they already exist when this constructor runs during static
     * initialization.
     */
    private final static FormatterProvider FORMATTER_PROVIDER = new FormatterProvider();

    private FormatterProvider() {
        ServiceLoader<Formatter> formatterServiceLoader = ServiceLoader.load(Formatter.class);
        for (Formatter formatter : formatterServiceLoader) {
            formatter.init(null);
            FORMATTER_MAP.put(formatter.getId(), formatter);
        }

        Map<String, Map<String, Object>> formatterConfig = ConnectConfig.INSTANCE.getFormatterConfig();
        if(formatterConfig != null) {
            Map<String, Object> defaultFormatterConfig = formatterConfig.get(DEFAULT_FORMATTER_KEY);
            Formatter defaultFormatter = FORMATTER_MAP.get(defaultFormatterConfig.get(FORMATTER));
            defaultFormatter.registerConfig(DEFAULT_FORMATTER_KEY, defaultFormatterConfig);
            FORMATTER_FOR_KEY.put(DEFAULT_FORMATTER_KEY, defaultFormatter);

            formatterConfig.keySet().stream().filter(k -> !k.equals(DEFAULT_FORMATTER_KEY)).forEach(k -> {
                Map<String, Object> configForKey = formatterConfig.get(k);
                Map<String, Object> finalConfigForKey = new HashMap<>(defaultFormatterConfig);
                finalConfigForKey.putAll(configForKey);
                String formatterName = (String) finalConfigForKey.get(FORMATTER);
                Formatter formatterForKey = FORMATTER_MAP.get(formatterName);
                // One formatter instance per id is shared by every key that names it, so its
                // registrations accumulate across keys.
                formatterForKey.registerConfig(k, finalConfigForKey);
                FORMATTER_FOR_KEY.put(k, formatterForKey);
            });
        }
    }

    public static FormatterProvider getFormatterProvider() {
        return FORMATTER_PROVIDER;
    }

    public Formatter<I, O, C, KEY, VALUE> getFormatter(String key) {
        return FORMATTER_FOR_KEY.containsKey(key) ? FORMATTER_FOR_KEY.get(key) : FORMATTER_FOR_KEY.get(DEFAULT_FORMATTER_KEY);
    }

    public O format(final String transactionId, final String key, I input) {
        return getFormatter(key).format(transactionId, key, input);
    }

}
