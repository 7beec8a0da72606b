package com.milerel.connect.core.model;

import lombok.Data;

/**
 * Outcome of validating one source against one type; valid until set false.
 */
@Data
public class ValidationResult {

    private String type;

    private String source;

    private boolean valid = true;

    /**
     * Message text; ValidationResults reports it only while valid is false.
     */
    private String result;
}
