/*
 * Finds a connection provider by its id among those ServiceLoader finds. The registry loads once
 * with the singleton, and an unknown id gives null.
 */
package com.milerel.connect;

import com.milerel.connect.core.ServiceRegistry;

public enum ConnectionProviderFactory {
    INSTANCE;
    private final ServiceRegistry<ConnectionProvider> connectionProviders = new ServiceRegistry<>(ConnectionProvider.class, ConnectionProvider::getId);

    public ConnectionProvider getConnectionProvider(String id) {
        return connectionProviders.get(id);
    }
}
