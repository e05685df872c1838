package app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * One class with two uses. In the DI factory form, the five fields hold providers despite their
 * names. In the topic queue form, the fields hold preferences, storage key, separator, deque and
 * executor.
 */
public final class TopicOperationQueue implements factory.Factory {
    public final Object preferences;
    public final Object key;
    public final Object separator;
    public final Object queue;
    public final Object executor;

    public TopicOperationQueue(providers.InstanceProvider executorProvider, providers.InstanceProvider backendProvider, lazy.LazyProvider schedulerProvider, providers.InstanceProvider storeProvider, providers.InstanceProvider guardProvider) {
        this.preferences = executorProvider;
        this.key = backendProvider;
        this.separator = schedulerProvider;
        this.queue = storeProvider;
        this.executor = guardProvider;
    }

    // Restores the queue from the separator-joined string stored in the preferences.
    public static TopicOperationQueue load(SharedPreferences sharedPreferences, ScheduledThreadPoolExecutor executor) {
        TopicOperationQueue topicOperationQueue = new TopicOperationQueue(sharedPreferences, executor);
        synchronized ((ArrayDeque) topicOperationQueue.queue) {
            ((ArrayDeque) topicOperationQueue.queue).clear();
            String string = ((SharedPreferences) topicOperationQueue.preferences).getString((String) topicOperationQueue.key, "");
            // A stored value without the separator is dropped whole, so a single entry must be
            // saved with a trailing ",". For example, "a,b," gives [a, b] after the empty piece is
            // skipped.
            if (!TextUtils.isEmpty(string) && string.contains((String) topicOperationQueue.separator)) {
                // A limit of -1 keeps trailing empty pieces; those are then filtered out with any
                // other empty pieces.
                for (String str : string.split((String) topicOperationQueue.separator, -1)) {
                    if (!TextUtils.isEmpty(str)) {
                        ((ArrayDeque) topicOperationQueue.queue).add(str);
                    }
                }
            }
        }
        return topicOperationQueue;
    }

    public String peek() {
        String str;
        synchronized ((ArrayDeque) this.queue) {
            str = (String) ((ArrayDeque) this.queue).peek();
        }
        return str;
    }

    public boolean remove(Object item) {
        boolean removed;
        synchronized ((ArrayDeque) this.queue) {
            removed = ((ArrayDeque) this.queue).remove(item);
            // Only a change that actually happened schedules QueueTask kind 0, so removing an
            // absent item costs nothing.
            if (removed) {
                ((ScheduledThreadPoolExecutor) this.executor).execute(new QueueTask(this, 0));
            }
        }
        return removed;
    }

    @Override
    public Object get() {
        Executor executor = (Executor) ((providers.InstanceProvider) this.preferences).get();
        backends.BackendRegistry backendRegistry = (backends.BackendRegistry) ((providers.InstanceProvider) this.key).get();
        runtime.WorkScheduler workScheduler = (runtime.WorkScheduler) ((lazy.LazyProvider) this.separator).get();
        persistence.EventStore eventStore = (persistence.EventStore) ((providers.InstanceProvider) this.queue).get();
        synchronization.SynchronizationGuard guard = (synchronization.SynchronizationGuard) ((providers.InstanceProvider) this.executor).get();
        // Each call builds a new DefaultScheduler from the providers' current values.
        return new scheduling.DefaultScheduler(executor, backendRegistry, workScheduler, eventStore, guard);
    }

    public TopicOperationQueue(Context context, reporting.ReportConfig config, common.Handler handler) {
        this.preferences = context;
        this.key = config;
        this.separator = handler;
        this.queue = new reportfiles.ReportFileStore(context);
        this.executor = new core.Delegate(5);
    }

    public TopicOperationQueue(SharedPreferences sharedPreferences, ScheduledThreadPoolExecutor executor) {
        this.queue = new ArrayDeque<>();
        this.preferences = sharedPreferences;
        this.key = "topic_operation_queue";
        this.separator = ",";
        this.executor = executor;
    }
}
