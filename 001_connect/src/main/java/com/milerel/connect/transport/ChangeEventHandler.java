package com.milerel.connect.transport;

import com.lmax.disruptor.EventHandler;
import com.milerel.connect.core.config.model.HandlerConfig;
import com.milerel.connect.core.model.ChangeEvent;

import java.util.Map;

/**
 * A stage of a job's pipeline; getInstance builds one for a stage's config.
 */
public interface ChangeEventHandler extends EventHandler<ChangeEvent<Map<String, Object>>> {

    String getId();

    /**
     * Called on the registered stage; it may return itself, as the test's stage does.
     */
    ChangeEventHandler getInstance(HandlerConfig handlerConfig);
}
