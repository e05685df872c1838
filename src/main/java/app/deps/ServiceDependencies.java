package app.deps;

import config.ConfigStore;
import app.factory.ConnectionFactory;

import java.util.concurrent.Executor;

/**
 * Holds the executor, configuration store, dispatcher and connection factory handed to services;
 * every field is fixed at construction.
 */
public final class ServiceDependencies {
    public final Executor executor;
    public final ConfigStore configStore;
    public final EventDispatcher dispatcher;
    public final ConnectionFactory connectionFactory;

    public ServiceDependencies(Executor e, ConfigStore cs, EventDispatcher d, ConnectionFactory cf) {
        executor = e;
        configStore = cs;
        dispatcher = d;
        connectionFactory = cf;
    }
}
