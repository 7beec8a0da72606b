/*
 * Contract for a setup provider, looked up by the key getStore returns.
 */
package com.milerel.connect.core.config;

public interface ConnectSetupProvider {

    String getStore();
    void clean();
    void stage();
    void updateMetricsConfig();

}
