package app.factory;

/**
 * Simple provider interface.
 */
public interface Provider {
    /**
     * Provides the instance this provider was contracted to provide.
     *
     * @return the instance this provider was contracted to provide
     */
    Object provide();
}
