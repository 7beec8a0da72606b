/*
 * Finds a ServiceLoader-registered validation provider by its getType, such as "ConfigValidator"
 * in the tests. An unknown type gives null.
 */
package com.milerel.connect.core;

public enum ValidationProviderFactory {
    INSTANCE;
    private final ServiceRegistry<ValidationProvider> validationProviders = new ServiceRegistry<>(ValidationProvider.class, ValidationProvider::getType);

    public ValidationProvider getValidationProvider(String type) {
        return validationProviders.get(type);
    }
}
