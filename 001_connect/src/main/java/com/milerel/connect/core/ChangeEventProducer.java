package com.milerel.connect.core;

import com.milerel.connect.core.config.model.JobConfig;
import com.milerel.connect.transport.TransportChannel;

/**
 * A producer that polls its source and publishes what it reads to the transport channel.
 */
public interface ChangeEventProducer<E, S, C> extends Producer {

    /**
     * Returns the number of events published in this round.
     */
    long publishEvents();

    void setTransportChannel(TransportChannel transportChannel);

    TransportChannel getTransportChannel();

    /**
     * Narrows the return type so that a job's instance is again a ChangeEventProducer with its
     * channel setters.
     */
    @Override
    ChangeEventProducer getInstance(JobConfig jobConfig);
}
