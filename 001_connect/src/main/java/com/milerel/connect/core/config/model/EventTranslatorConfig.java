package com.milerel.connect.core.config.model;

import lombok.Data;

/**
 * Configuration model class for the event translator
 */
@Data
public class EventTranslatorConfig {

    /**
     * Built from PipelineConfig's eventTranslator name when no instance of this class was set
     * there.
     */
    private String translator;

    private String preprocessor;

    private String postprocessor;

}
