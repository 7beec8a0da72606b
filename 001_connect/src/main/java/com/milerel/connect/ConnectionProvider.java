package com.milerel.connect;

/**
 * Opens connections to a kind of source, by the connection's id in env.yml.
 */
public interface ConnectionProvider {

    /**
     * Key under which ConnectionProviderFactory finds this provider; a repeated id replaces the
     * earlier one.
     */
    String getId();

    Object getConnection(String connectionId);
}
