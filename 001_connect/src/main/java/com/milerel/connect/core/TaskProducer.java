package com.milerel.connect.core;

/**
 * A producer that stages further jobs through its job manager instead of publishing events.
 */
public interface TaskProducer extends Producer {

    /**
     * Declares no transport channel; its output is jobs for the job manager.
     */
    void createTasks();
}
