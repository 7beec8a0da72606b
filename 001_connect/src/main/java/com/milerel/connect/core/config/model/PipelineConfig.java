/*
 * Pipeline settings: a buffer size, an event translator, checkpoint settings and a map of named
 * handler stages. The translator can come as a plain name or as a full EventTranslatorConfig, and
 * getEventTranslatorConfig builds the second from the first when it is absent.
 */
package com.milerel.connect.core.config.model;

import java.util.Map;

public class PipelineConfig {
    private int bufferSize;

    private String eventTranslator;

    private EventTranslatorConfig eventTranslatorConfig;

    private CheckpointConfig checkpointConfig;

    private Map<String, HandlerConfig> stages;

    /**
     * Creates and caches a config on first call, with translator set to eventTranslator and
     * preprocessor and postprocessor left null. Later setEventTranslator calls do not change the
     * cached object. For example, with "a" set, the first call caches "a"; after setting "b", the
     * call still returns "a".
     */
    public EventTranslatorConfig getEventTranslatorConfig() {
        if (eventTranslatorConfig == null) {
            eventTranslatorConfig = new EventTranslatorConfig();
            eventTranslatorConfig.setTranslator(eventTranslator);
        }

        return eventTranslatorConfig;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public String getEventTranslator() {
        return eventTranslator;
    }

    public CheckpointConfig getCheckpointConfig() {
        return checkpointConfig;
    }

    public Map<String, HandlerConfig> getStages() {
        return stages;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void setEventTranslator(String eventTranslator) {
        this.eventTranslator = eventTranslator;
    }

    public void setEventTranslatorConfig(EventTranslatorConfig eventTranslatorConfig) {
        this.eventTranslatorConfig = eventTranslatorConfig;
    }

    public void setCheckpointConfig(CheckpointConfig checkpointConfig) {
        this.checkpointConfig = checkpointConfig;
    }

    public void setStages(Map<String, HandlerConfig> stages) {
        this.stages = stages;
    }
}
