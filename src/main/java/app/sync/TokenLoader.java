package app.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class TokenLoader implements Callable<TokenTask> {
  public final Context context;
  public final ScheduledThreadPoolExecutor executor;
  public final FirebaseMessaging messaging;
  public final TokenCallbacks callbacks;
  public final TokenOptions options;

  public TokenLoader(final Context context, final ScheduledThreadPoolExecutor executor, final FirebaseMessaging messaging, final TokenCallbacks callbacks, final TokenOptions options) {
    super();
    this.context = context;
    this.executor = executor;
    this.messaging = messaging;
    this.callbacks = callbacks;
    this.options = options;
  }

  /**
   * Reuses the shared TokenCache while it is still reachable, otherwise
   * loads a new one.
   */
  @Override
  public final TokenTask call() {
    final Context context = this.context;
    final ScheduledThreadPoolExecutor executor = this.executor;
    final FirebaseMessaging messaging = this.messaging;
    final TokenCallbacks callbacks = this.callbacks;
    final TokenOptions options = this.options;
    TokenCache cache;
    // Locking on the class makes concurrent loaders share a single cache instead of each reading
    // the preferences.
    synchronized (TokenCache.class) {
      // The weak reference lets the cache be collected once no task holds it; the next call then
      // builds and reloads a fresh one.
      WeakReference<TokenCache> instance = TokenCache.instance;
      cache = null;
      if (instance != null) {
        cache = instance.get();
      }
      if (cache == null) {
        final SharedPreferences preferences = context.getSharedPreferences("com.google.android.gms.appid", 0);
        cache = new TokenCache(preferences, executor);
        // Loaded before it is published, so no caller sees a cache whose store is still null.
        cache.reload();
        TokenCache.instance = new WeakReference<>(cache);
      }
    }
    return new TokenTask(messaging, callbacks, cache, options, context, executor);
  }
}
