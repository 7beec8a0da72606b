/*
 * Renders a record to text with FreeMarker templates read from the templates folder under the
 * redis.connect.configLocation system property. init must run first to build the template
 * configuration. registerConfig then loads the template named by each key's "template" entry, and
 * the default key's template also becomes the fallback. Both format variants pick the key's
 * template or that fallback and render into a StringWriter; on a template or I/O error they log it
 * and return null.
 */
package com.milerel.connect.format;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FreemarkerFormatter<I, C, K, V> implements Formatter<I, String, C, K, V> {

    private final static Logger LOGGER = LoggerFactory.getLogger("redisconnect");

    /**
     * One model map per thread, so concurrent format calls do not share the "op" entry; the
     * capacity is 1 since the map holds that one key.
     */
    ThreadLocal<Map<String, I>> tlContentMap;
    Configuration configuration;
    Map<String, Template> templateMap;
    Template defaultTemplate = null;


    @Override
    public Formatter getInstance() {
        // Returns a fresh instance with no configuration; init must be called on it before use.
        return new FreemarkerFormatter();
    }

    @Override
    public void init(C config) {
        tlContentMap = new ThreadLocal<Map<String, I>>() {
            @Override
            public Map initialValue() {
                return new HashMap(1);
            }
        };
        configuration = new Configuration();
        try {
            // For example, a property of /opt/rc gives /opt/rc/templates on a system whose
            // separator is /.
            configuration.setDirectoryForTemplateLoading(new File(System.getProperty("redis.connect.configLocation").
                    concat(File.separator).concat("templates")));
        } catch (IOException e) {
            LOGGER.error("MESSAGE: {} STACKTRACE: {}",
                    ExceptionUtils.getRootCauseMessage(e),
                    ExceptionUtils.getRootCauseStackTrace(e));
        }

        templateMap = new HashMap<>();
    }

    @Override
    public void registerConfig(String key, Object config) {
        Map<String, Object> registrationConfig = (Map<String, Object>) config;

        String templateFile = (String) registrationConfig.get("template");
        // Left null if loading fails, so the key is not mapped and later falls back to the default
        // template, and a failed default also leaves defaultTemplate null.
        Template template = null;
        try {
            template = configuration.getTemplate(templateFile);
            templateMap.put(key, template);
        } catch (IOException e) {
            LOGGER.error("MESSAGE: {} STACKTRACE: {}",
                    ExceptionUtils.getRootCauseMessage(e),
                    ExceptionUtils.getRootCauseStackTrace(e));
        }

        if("default".equals(key)) {
            defaultTemplate = template;
        }
    }

    @Override
    public String format(String transactionId, String key, I input) {
        String output = null;
        try {
            // The input is exposed to the template under the name op, replacing this thread's
            // previous input.
            tlContentMap.get().put("op", input);
            StringWriter stringWriter = new StringWriter();
            templateMap.getOrDefault(key, defaultTemplate).process(tlContentMap.get(), stringWriter);
            stringWriter.close();
            output = stringWriter.toString();
        } catch(TemplateException templateException) {
            LOGGER.error("MESSAGE: {} STACKTRACE: {}",
                    ExceptionUtils.getRootCauseMessage(templateException),
                    ExceptionUtils.getRootCauseStackTrace(templateException));
        } catch(IOException ioException) {
            LOGGER.error("MESSAGE: {} STACKTRACE: {}",
                    ExceptionUtils.getRootCauseMessage(ioException),
                    ExceptionUtils.getRootCauseStackTrace(ioException));
        }
        return output;
    }

    @Override
    public String format(String transactionId, String key, Map<K, V> input) {
        String output = null;
        try {
            StringWriter stringWriter = new StringWriter();
            // Here the caller's map is the data model itself, so templates read its keys directly
            // rather than through op.
            templateMap.getOrDefault(key, defaultTemplate).process(input, stringWriter);
            stringWriter.close();
            output = stringWriter.toString();
        } catch(TemplateException templateException) {
            LOGGER.error("MESSAGE: {} STACKTRACE: {}",
                    ExceptionUtils.getRootCauseMessage(templateException),
                    ExceptionUtils.getRootCauseStackTrace(templateException));
        } catch(IOException ioException) {
            LOGGER.error("MESSAGE: {} STACKTRACE: {}",
                    ExceptionUtils.getRootCauseMessage(ioException),
                    ExceptionUtils.getRootCauseStackTrace(ioException));
        }
        return output;
    }

    @Override
    public String getId() {
        return "FREEMARKER_FORMATTER";
    }
}
