/*
 * Checks how ValidationResults sums up its results: the whole stays valid until one invalid result
 * is added.
 */
package com.milerel.connect.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValidationResultsTest {

    @Test
    void oneInvalidResultMakesAllInvalidAndOnlyItIsReported() {
        ValidationResults results = new ValidationResults();
        ValidationResult ok = new ValidationResult();
        ok.setType("SchemaConfig");
        ok.setResult("fine");
        results.addValidationResult(ok);
        assertTrue(results.isValid());
        // A valid result adds nothing to the report text, even with a result message set.
        assertEquals("", results.getValidationResult());

        ValidationResult bad = new ValidationResult();
        bad.setType("SchemaConfig");
        bad.setSource("bad.yml");
        bad.setValid(false);
        bad.setResult("columns missing");
        results.addValidationResult(bad);
        assertFalse(results.isValid());
        // An invalid result is reported as its type, source and result, each on a line of its own
        // ending in a newline.
        assertEquals("type : SchemaConfig\nsource : bad.yml\ncolumns missing\n", results.getValidationResult());
    }
}
