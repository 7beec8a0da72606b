/*
 * Top-level setup holding a connection id and one Job. Its fields are public and also reachable
 * through the getters and setters.
 */
package com.milerel.connect.core.config.model.setup;

public class Setup {
    public String connectionId;

    public Job job;

    public String getConnectionId() {
        return connectionId;
    }

    public Job getJob() {
        return job;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public void setJob(Job job) {
        this.job = job;
    }
}
