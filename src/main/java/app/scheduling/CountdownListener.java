package app.scheduling;

/**
 * Receives the repeating tick of a RefreshTimer.
 */
public interface CountdownListener {
    void onTick();
}
