package com.milerel.connect.core;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Function;

/**
 * Loads the implementations of a type once through ServiceLoader and keys them by their id. A later
 * one with the same id replaces the earlier; an unknown id gives null.
 */
public class ServiceRegistry<T> {

    private final Map<String, T> services = new HashMap<>();

    public ServiceRegistry(Class<T> type, Function<T, String> idOf) {
        // Every provider on the class path is instantiated here, so a failing provider surfaces
        // when the registry is built.
        for (T service : ServiceLoader.load(type)) {
            services.put(idOf.apply(service), service);
        }
    }

    public T get(String id) {
        return services.get(id);
    }
}
