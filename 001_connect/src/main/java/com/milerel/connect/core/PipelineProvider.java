package com.milerel.connect.core;

import com.milerel.connect.transport.AbstractChangeEventTranslator;
import com.milerel.connect.transport.ChangeEventHandler;

/**
 * Registry of the parts a job's pipeline is built from: producers, checkpoint readers, translators
 * and stages, each keyed by its id.
 */
public enum PipelineProvider {
    INSTANCE;
    /**
     * Keyed by getId, so one registry serves batch, change and task producers alike.
     */
    private final ServiceRegistry<Producer> producers = new ServiceRegistry<>(Producer.class, Producer::getId);
    private final ServiceRegistry<CheckpointReader> checkpointReaders = new ServiceRegistry<>(CheckpointReader.class, CheckpointReader::getId);
    private final ServiceRegistry<AbstractChangeEventTranslator> translators = new ServiceRegistry<>(AbstractChangeEventTranslator.class, AbstractChangeEventTranslator::id);
    private final ServiceRegistry<ChangeEventHandler> handlers = new ServiceRegistry<>(ChangeEventHandler.class, ChangeEventHandler::getId);

    public Producer getProducer(String producerId) {
        return producers.get(producerId);
    }

    public CheckpointReader getCheckpointReader(String providerId) {
        return checkpointReaders.get(providerId);
    }

    /**
     * Translators keep state between events, so each job gets a new one.
     */
    public AbstractChangeEventTranslator getEventTranslator(String translatorId) throws ReflectiveOperationException {
        // Each translator class needs a public no-argument constructor; the registered instance
        // only supplies the class and is never returned.
        return translators.get(translatorId).getClass().getDeclaredConstructor().newInstance();
    }

    public ChangeEventHandler getChangeEventHandler(String handlerId) {
        // Returns the shared registered stage; per-stage config comes through its getInstance.
        return handlers.get(handlerId);
    }
}
