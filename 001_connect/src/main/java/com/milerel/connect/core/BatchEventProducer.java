package com.milerel.connect.core;

import com.milerel.connect.transport.TransportChannel;

/**
 * A producer that loads its source once through the transport channel; its run returns when done.
 */
public interface BatchEventProducer extends Producer {

    /**
     * The channel that the one-time load publishes to.
     */
    void setTransportChannel(TransportChannel transportChannel);

    TransportChannel getTransportChannel();
}
