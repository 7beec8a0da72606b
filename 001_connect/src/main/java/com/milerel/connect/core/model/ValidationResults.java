/*
 * Collects ValidationResult entries and reports whether all of them passed and what failed.
 */
package com.milerel.connect.core.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ValidationResults {

    private List<ValidationResult> validationResults = new ArrayList<>();

    public void addValidationResult(ValidationResult validationResult) {
        validationResults.add(validationResult);
    }

    /**
     * True when the list is empty or every entry is valid; the AtomicBoolean is only a mutable
     * holder that the lambda can set.
     */
    public boolean isValid() {
        AtomicBoolean result = new AtomicBoolean(true);
        validationResults.forEach(validationResult -> {
           if(!validationResult.isValid()) {
               result.set(false);
           }
        });
        return result.get();
    }

    /**
     * Only failed entries are written, each as a type line, a source line when the source is
     * non-null, then the result text, each line ending in a newline; with no failures the string
     * is empty.
     */
    public String getValidationResult() {
        StringBuffer stringBuffer = new StringBuffer();
        validationResults.forEach(validationResult -> {
            if(!validationResult.isValid()) {
                stringBuffer.append("type : ").append(validationResult.getType()).append("\n");
                if(validationResult.getSource() != null) {
                    stringBuffer.append("source : ").append(validationResult.getSource()).append("\n");
                }
                stringBuffer.append(validationResult.getResult()).append("\n");
            }
        });
        return stringBuffer.toString();
    }
}
