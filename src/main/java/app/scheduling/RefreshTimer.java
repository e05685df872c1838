/*
 * Timer built by create around a weakly held CountdownListener and a TaskRunnable that holds the
 * timer weakly in turn, so a pending post keeps neither of them alive. start posts the task once
 * after intervalMs and stop cancels it.
 */
package app.scheduling;

import android.os.Handler;

import app.groups.TaskRunnable;

import java.lang.ref.WeakReference;

public final class RefreshTimer {

    public long intervalMs;
    public Handler handler;
    public boolean stopped;
    public TaskRunnable task;

    public WeakReference target;

    public static RefreshTimer create(CountdownListener listener, long intervalMs) {
        RefreshTimer timer = new RefreshTimer();

        timer.target = new WeakReference<CountdownListener>(listener);
        timer.intervalMs = intervalMs;
        // new Handler() binds to the calling thread's Looper, so create must run on a thread that
        // has one.
        timer.handler = new Handler();
        TaskRunnable task = new TaskRunnable();
        task.target = new WeakReference<RefreshTimer>(timer);
        timer.task = task;
        timer.stopped = true;

        return timer;
    }

    @Override
    public final void finalize() throws Throwable {
        super.finalize();
    }

    public final void start() {
        // stopped is false while a post is pending and true again after stop.
        stopped = false;
        handler.postDelayed(task, this.intervalMs);
    }

    public final void stop() {
        stopped = true;
        handler.removeCallbacks(task);
    }
}
