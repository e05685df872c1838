/*
 * Keeps an in-memory queue of string entries read from one SharedPreferences value, a comma-joined
 * list stored under a fixed key. load builds a new instance and fills its deque from that value,
 * and peek reads the head. Every access to the deque is synchronized on the deque itself.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * A queue of topic operations kept in the preferences: the fields hold preferences, storage key,
 * separator, deque and executor.
 */
public final class TopicOperationQueue {
    public final Object preferences;
    public final Object key;
    public final Object separator;
    public final Object queue;
    public final Object executor;

    // Restores the queue from the separator-joined string stored in the preferences.
    public static TopicOperationQueue load(SharedPreferences sharedPreferences, ScheduledThreadPoolExecutor executor) {
        TopicOperationQueue topicOperationQueue = new TopicOperationQueue(sharedPreferences, executor);
        synchronized ((ArrayDeque) topicOperationQueue.queue) {
            ((ArrayDeque) topicOperationQueue.queue).clear();
            String string = ((SharedPreferences) topicOperationQueue.preferences).getString((String) topicOperationQueue.key, "");
            // Entries are read only when the stored text contains the separator, so a lone entry
            // such as "a" yields an empty queue. Splitting with -1 keeps trailing empties, which
            // the loop then drops, so "a,,b," gives a and b.
            if (!TextUtils.isEmpty(string) && string.contains((String) topicOperationQueue.separator)) {
                for (String str : string.split((String) topicOperationQueue.separator, -1)) {
                    if (!TextUtils.isEmpty(str)) {
                        ((ArrayDeque) topicOperationQueue.queue).add(str);
                    }
                }
            }
        }
        return topicOperationQueue;
    }

    /**
     * Returns the head without removing it, or null when the queue is empty.
     */
    public String peek() {
        String str;
        synchronized ((ArrayDeque) this.queue) {
            str = (String) ((ArrayDeque) this.queue).peek();
        }
        return str;
    }

    public TopicOperationQueue(SharedPreferences sharedPreferences, ScheduledThreadPoolExecutor executor) {
        this.queue = new ArrayDeque<>();
        this.preferences = sharedPreferences;
        this.key = "topic_operation_queue";
        this.separator = ",";
        this.executor = executor;
    }
}
