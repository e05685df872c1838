package app.sync;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.regex.Pattern;

public final class TokenCache {
    public static WeakReference<TokenCache> instance;

    public final ScheduledThreadPoolExecutor executor;
    public final SharedPreferences prefs;
    public TopicOperationQueue store;

    public TokenCache(final SharedPreferences preferences, final ScheduledThreadPoolExecutor executor) {
        super();
        this.executor = executor;
        this.prefs = preferences;
    }

    // Entries are stored as two parts separated by '!'.
    public final synchronized Token getToken() {
        final String str = this.store.peek();
        final Pattern pattern = Token.PATTERN;
        if (!TextUtils.isEmpty(str)) {
            final String[] split = str.split("!", -1);
            if (split.length == 2) {
                return new Token(split[0], split[1]);
            }
        }
        return null;
    }

    /**
     * store stays null until this runs, so getToken and deleteToken need a prior reload.
     */
    public final synchronized void reload() {
        this.store = TopicOperationQueue.load(this.prefs, this.executor);
    }

    public final synchronized void deleteToken(final Token token) {
        this.store.remove(token.value);
    }
}
