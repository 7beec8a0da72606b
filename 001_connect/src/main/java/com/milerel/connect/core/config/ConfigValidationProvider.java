/*
 * Validates a YAML configuration file against a named schema from the connect.yml OpenAPI document
 * on the classpath. The constructor parses that document once. validate then looks up the schema
 * given by type and reads the first file with the shared YAML mapper from ConnectConfig. With
 * fast-fail off, it collects every schema violation into a single ValidationResult wrapped in
 * ValidationResults.
 */
package com.milerel.connect.core.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.milerel.connect.core.ValidationProvider;
import com.milerel.connect.core.model.ValidationResult;
import com.milerel.connect.core.model.ValidationResults;

import java.io.File;
import java.net.URL;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openapi4j.core.model.v3.OAI3;
import org.openapi4j.parser.OpenApi3Parser;
import org.openapi4j.parser.model.v3.OpenApi3;
import org.openapi4j.schema.validator.ValidationContext;
import org.openapi4j.schema.validator.ValidationData;
import org.openapi4j.schema.validator.v3.SchemaValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigValidationProvider implements ValidationProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger("redisconnect");
    private OpenApi3 openApi3 = null;
    /**
     * A parse failure is only logged and leaves openApi3 null. validate then fails on its first
     * lookup and reports that exception as an invalid result.
     */
    public ConfigValidationProvider() {
        try {
            URL cdcSchemaURL = ConfigValidationProvider.class.getClassLoader().getResource("connect.yml");
            openApi3 = new OpenApi3Parser().parse(cdcSchemaURL, true);
        } catch(Exception e) {
            LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e), ExceptionUtils.getRootCauseStackTrace(e));
        }
    }

    /**
     * Only config[0] is read. An empty array, an unknown type or an unreadable file each end in
     * the catch block, with valid set to false and the exception message as the result.
     */
    public ValidationResults validate(String type, File... config) {
        ValidationResults validationResults = new ValidationResults();
        ValidationResult validationResult = new ValidationResult();
        validationResults.addValidationResult(validationResult);
        try {
            final JsonNode schemaNode = openApi3.getComponents().getSchema(type).toNode();
            ValidationContext<OAI3> validationContext = new ValidationContext<OAI3>(openApi3.getContext()).setFastFail(false);

            SchemaValidator schemaValidator = new SchemaValidator(validationContext, "", schemaNode);
            ValidationData validationData = new ValidationData();
            JsonNode jsonNode = ConnectConfig.INSTANCE.getYamlMapper().readTree(config[0]);
            schemaValidator.validate(jsonNode, validationData);
            validationResult.setType(type);
            validationResult.setSource(config[0].getAbsolutePath());
            // Valid input changes nothing here, so the validity flag keeps whatever value
            // ValidationResult starts with.
            if(!validationData.isValid()) {
                validationResult.setValid(false);
                validationResult.setResult(validationData.results().toString());
            }
        } catch(Exception e){
            validationResult.setValid(false);
            validationResult.setResult(e.getMessage());
            LOGGER.error("Error while validating", e);
        }
        return validationResults;
    }
    public String getType() {
        return "ConfigValidator";
    }
}
