package app.state;

import app.messaging.EventBus;

/**
 * Posted 750 ms after a screen pauses or resumes (ToolbarActivity): only the last change of a
 * screen switch runs, and it tells the core whether the app's screens are in front (6802).
 */
public final class StateChangeTask implements Runnable {
    public final EventBus bus;
    public final boolean paused;
    public final int kind;

    public StateChangeTask(EventBus bus, boolean paused, int kind) {
        this.bus = bus;
        this.paused = paused;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Cleared first, so the bus holds no task that has already run.
        bus.pendingTask = null;

        if (kind == 1) {
            // arg1 is 0 when the screens went to the background and 1 when they are in front.
            bus.send(6802, paused ? 0 : 1, 0, null);
        }
    }
}
