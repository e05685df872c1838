package app.messaging;

import android.os.Handler;
import android.os.Looper;

import com.raltevex.core.VoiceCore;

import java.util.ArrayList;

import app.events.EventRouter;

/**
 * The only link to the voice core: commands go out as (code, arg1, arg2, json) and each event
 * comes back on the main thread, first to the model's router and then to every other router.
 */
public final class EventBus implements VoiceCore.Events {
    /**
     * getInstance creates it on first use, without locking.
     */
    public static EventBus instance;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ArrayList listeners = new ArrayList();
    public final VoiceCore core = new VoiceCore(this);

    /**
     * GroupManager's router: it sees each event before the screens, so they read an updated model.
     */
    public EventRouter router;

    /**
     * The delayed pause or resume change of the screen in front (ToolbarActivity).
     */
    public Runnable pendingTask;

    public static EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }

        return instance;
    }

    /**
     * A router is kept once, however often its owner adds it; it hears events only while
     * registered.
     */
    public static void addListener(EventRouter listener) {
        final ArrayList list = getInstance().listeners;

        // EventRouter does not override equals, so this check is by identity.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public static void removeListener(EventRouter listener) {
        getInstance().listeners.remove(listener);
    }

    public void send(int code, int arg1, int arg2, String json) {
        core.command(code, arg1, arg2, json);
    }

    public void send(int code) {
        send(code, 0, 0, null);
    }

    @Override
    public void onEvent(final int code, final int arg1, final int arg2, final String json) {
        // Posting to the main looper keeps events in arrival order and runs every router on the
        // main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliver(code, arg1, arg2, json);
            }
        });
    }

    public final void deliver(int code, int arg1, int arg2, String json) {
        if (router != null) {
            router.onUpdate(code, arg1, arg2, json);
        }

        // A copy, because a router may be added or removed by what it calls.
        final Object[] copy = listeners.toArray();
        for (int i = 0; i < copy.length; i++) {
            // The model's router already ran first, so it is skipped here even if it is also
            // registered.
            if (copy[i] != router) {
                ((EventRouter) copy[i]).onUpdate(code, arg1, arg2, json);
            }
        }
    }
}
