package app.content;

import android.os.Handler;

/**
 * Runs a load on its handler's thread. A request waits as pendingTask; when it fires it posts
 * ContentTask kind 0, which runs the load.
 */
public final class ContentLoader {
    /**
     * The handler's looper decides which thread runs load.
     */
    public final Handler handler;
    public final Runnable load;
    public Runnable pendingTask;

    public ContentLoader(Handler handler, Runnable load) {
        this.handler = handler;
        this.load = load;
    }
}
