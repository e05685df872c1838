package app.call;

/**
 * A talk start that waits for the SCO link; id is the channel (0 = the current one).
 */
public final class CallState {
    public final int id;

    public CallState(int id) {
        // This holds the same value as startPtt's param, and stopPtt passes 0.
        this.id = id;
    }
}
