/*
 * Producer settings that add an id, a connection id, a source string, a batch size and a polling
 * interval to the BaseConfig fields. They are held in plain fields with unchecked getters and
 * setters.
 */
package com.milerel.connect.core.config.model;

public class ProducerConfig extends BaseConfig {
    private String producerId;

    private String connectionId;

    private String source;

    /**
     * Both batchSize and pollingInterval default to 0 when unset, and no range or unit is enforced
     * here.
     */
    private int batchSize;

    private long pollingInterval;


    public String getProducerId() {
        return producerId;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public String getSource() {
        return source;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public long getPollingInterval() {
        return pollingInterval;
    }

    public void setProducerId(String producerId) {
        this.producerId = producerId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public void setPollingInterval(long pollingInterval) {
        this.pollingInterval = pollingInterval;
    }
}
