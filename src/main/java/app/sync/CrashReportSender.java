package app.sync;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.firebase_auth_api.zzaaj;
import com.google.android.gms.internal.firebase_auth_api.zzag;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.recaptcha.RecaptchaAction;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.acra.ACRA;
import org.json.JSONException;

// Serves several roles; kind selects the branch taken in then(), and the meaning of the four
// object fields depends on the constructor that was used.
public final class CrashReportSender implements Continuation, components.DependencyContainer, factory.Factory {
    /**
     * Shared instance created lazily by getInstance(); the kind-0 constructor gives it a fresh
     * ArrayDeque in fourth and nulls in the other fields.
     */
    public static CrashReportSender instance;
    public final int kind;
    public Object first;
    public Object second;
    public Object third;
    public Object fourth;

    public CrashReportSender(int kind) {
        this.kind = kind;
    }

    /**
     * Synchronized so that concurrent first calls cannot each create and publish a separate
     * instance.
     */
    public static synchronized CrashReportSender getInstance() {
        if (instance == null) {
            instance = new CrashReportSender();
        }
        return instance;
    }

    @Override
    public Object get(Class cls) {
        // Only keys declared as direct dependencies in the kind-4 constructor may be fetched;
        // anything else throws instead of reaching the wrapped container.
        if (((Set) this.first).contains(components.DependencyKey.of(cls))) {
            Object value = ((components.DependencyContainer) this.fourth).get(cls);
            // Publisher requests do not hand out the underlying publisher; callers get a separate
            // RestrictedPublisher instead.
            if (!cls.equals(events.Publisher.class)) {
                return value;
            }
            events.Publisher publisher = (events.Publisher) value;
            return new components.RestrictedPublisher();
        }
        throw new components.DependencyException("Attempting to request an undeclared dependency " + cls + ".");
    }

    @Override
    public inject.Provider getProvider(components.DependencyKey key) {
        // Provider access is limited to keys declared with a non-direct, non-deferred injection of
        // non-set type.
        if (((Set) this.second).contains(key)) {
            return ((components.DependencyContainer) this.fourth).getProvider(key);
        }
        throw new components.DependencyException("Attempting to request an undeclared dependency Provider<" + key + ">.");
    }

    @Override
    public inject.Provider getProvider(Class cls) {
        return getProvider(components.DependencyKey.of(cls));
    }

    @Override
    public Set setOf(components.DependencyKey key) {
        // Set access is limited to keys declared as direct injections of type 2.
        if (((Set) this.third).contains(key)) {
            return ((components.DependencyContainer) this.fourth).setOf(key);
        }
        throw new components.DependencyException("Attempting to request an undeclared dependency Set<" + key + ">.");
    }

    @Override
    public Object get(components.DependencyKey key) {
        if (((Set) this.first).contains(key)) {
            return ((components.DependencyContainer) this.fourth).get(key);
        }
        throw new components.DependencyException("Attempting to request an undeclared dependency " + key + ".");
    }

    @Override
    public Object get() {
        // Factory form: the four fields hold providers, and each get() call builds a new
        // WorkInitializer from their current values.
        Executor executor = (Executor) ((providers.InstanceProvider) this.first).get();
        persistence.EventStore eventStore = (persistence.EventStore) ((providers.InstanceProvider) this.second).get();
        runtime.WorkScheduler workScheduler = (runtime.WorkScheduler) ((lazy.LazyProvider) this.third).get();
        synchronization.SynchronizationGuard guard = (synchronization.SynchronizationGuard) ((providers.InstanceProvider) this.fourth).get();
        return new runtime.WorkInitializer(executor, eventStore, workScheduler, guard);
    }

    /**
     * Double-checked load: the unlocked check skips the lock once a file is recorded, and the
     * check inside the lock stops two threads from parsing the same file twice.
     */
    public storage.MetadataSource loadConfig(String str) {
        if (((ConcurrentHashMap) this.fourth).containsKey(str)) {
            return (storage.MetadataContainer) this.third;
        }
        synchronized (this) {
            if (((ConcurrentHashMap) this.fourth).containsKey(str)) {
                return (storage.MetadataContainer) this.third;
            }
            Collection collection;
            try {
                InputStream inputStream = ((loading.StreamSource) this.first).open(str);
                loading.MetadataParser parser = (loading.MetadataParser) this.second;
                parser.getClass();
                collection = loading.MetadataParser.parse(inputStream);
            } catch (IllegalArgumentException | IllegalStateException e) {
                // Parse failures surface as IllegalStateException naming the file; the file is not
                // recorded, so a later call tries again.
                throw new IllegalStateException("Failed to read file " + str, e);
            }
            // Entries keyed "001" go to the global store, all others to the per-region store.
            for (phonenumbers.RegionMetadata metadata : (Collection<phonenumbers.RegionMetadata>) collection) {
                storage.MetadataContainer container = (storage.MetadataContainer) this.third;
                common.Handler regionEntries = container.regionEntries;
                if (!((String) ((core.Delegate) regionEntries.delegate).apply(metadata)).equals("001")) {
                    regionEntries.add(metadata);
                    continue;
                }
                container.globalEntries.add(metadata);
            }
            ((ConcurrentHashMap) this.fourth).put(str, str);
            return (storage.MetadataContainer) this.third;
        }
    }

    /**
     * Returns true only when every configured sender succeeded or the retry check let the report
     * through.
     */
    public boolean sendReport(File file) {
        ((core.Delegate) ACRA.log).info(ACRA.LOG_TAG, "Sending report " + file);
        try {
            reportdata.ReportData reportData = new reportdata.ReportData(helpers.FileHelper.readText(file));
            sendWithSenders(reportData);
            helpers.FileHelper.delete(file);
            return true;
        } catch (RuntimeException e) {
            ((core.Delegate) ACRA.log).error(ACRA.LOG_TAG, "Failed to send crash reports for " + file, e);
            // Runtime, read and JSON failures delete the file, since resending the same unreadable
            // content would fail the same way.
            helpers.FileHelper.delete(file);
            return false;
        } catch (IOException e) {
            ((core.Delegate) ACRA.log).error(ACRA.LOG_TAG, "Failed to send crash reports for " + file, e);
            helpers.FileHelper.delete(file);
            return false;
        } catch (JSONException e) {
            ((core.Delegate) ACRA.log).error(ACRA.LOG_TAG, "Failed to send crash reports for " + file, e);
            helpers.FileHelper.delete(file);
            return false;
        } catch (senders.ReportSenderException e) {
            ((core.Delegate) ACRA.log).error(ACRA.LOG_TAG, "Failed to send crash reports for " + file, e);
            return false;
        }
    }

    /**
     * The permission check result is cached in third, so a permission change later in the process
     * is not seen.
     */
    public boolean hasAccessNetworkStatePermission(Context context) {
        if ((Boolean) this.third == null) {
            // checkCallingOrSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is
            // held.
            this.third = context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == 0;
        }
        if (!(Boolean) this.third) {
            Log.isLoggable("FirebaseMessaging", 3);
        }
        return (Boolean) this.third;
    }

    /**
     * Same caching as above, kept in second, for the wake lock permission.
     */
    public boolean hasWakeLockPermission(Context context) {
        if ((Boolean) this.second == null) {
            this.second = context.checkCallingOrSelfPermission("android.permission.WAKE_LOCK") == 0;
        }
        if (!(Boolean) this.second) {
            Log.isLoggable("FirebaseMessaging", 3);
        }
        return (Boolean) this.second;
    }

    public void sendWithSenders(reportdata.ReportData reportData) throws senders.ReportSenderException {
        reporting.ReportConfig config = (reporting.ReportConfig) this.second;
        Context context = (Context) this.first;
        boolean shouldSend = true;
        try {
            // Debuggable builds only send when the configuration allows it.
            if ((context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).flags & 2) > 0 && !config.sendInDebugMode) {
                shouldSend = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Without application info the report is sent anyway.
        }
        if (!shouldSend) {
            return;
        }
        // Collects failures so that one failing sender does not stop the remaining senders from
        // running.
        LinkedList failures = new LinkedList();
        for (senders.ReportSender reportSender : (ArrayList<senders.ReportSender>) this.third) {
            try {
                if (ACRA.DEV_LOGGING) {
                    ((core.Delegate) ACRA.log).verbose(ACRA.LOG_TAG, "Sending report using " + reportSender.getClass().getName());
                }
                reportSender.send(context, reportData, (Bundle) this.fourth);
                if (ACRA.DEV_LOGGING) {
                    ((core.Delegate) ACRA.log).verbose(ACRA.LOG_TAG, "Sent report using " + reportSender.getClass().getName());
                }
            } catch (senders.ReportSenderException e) {
                failures.add(new reporting.SenderFailure(reportSender, e));
            }
        }
        if (failures.isEmpty()) {
            if (ACRA.DEV_LOGGING) {
                ((core.Delegate) ACRA.log).verbose(ACRA.LOG_TAG, "Report was sent by all senders");
                return;
            }
            return;
        }
        ((reporting.RetryPolicy) plugins.PluginLoader.loadFirst(config.retryPolicies, senders.PolicyDefaults.INSTANCE)).getClass();
        // The report is retried only when every sender failed; partial success logs a warning and
        // treats the report as delivered. With no senders at all, nothing is thrown.
        if (((ArrayList) this.third).size() == failures.size() && !((ArrayList) this.third).isEmpty()) {
            throw new senders.ReportSenderException("Policy marked this task as incomplete. ACRA will try to send this report again.", ((reporting.SenderFailure) failures.get(0)).exception);
        }
        ((core.Delegate) ACRA.log).warn(ACRA.LOG_TAG, "ReportSenders of classes [" + helpers.CollectionHelper.joinToString(failures, null, null, null, senders.FailureFormatters.SENDER_CLASS, 31) + "] failed, but Policy marked this task as complete. ACRA will not send this report again.\nSuppressed:\n" + helpers.CollectionHelper.joinToString(failures, "\n", null, null, senders.FailureFormatters.FAILURE_TEXT, 30));
    }

    public Set getSetByClass(Class cls) {
        return setOf(components.DependencyKey.of(cls));
    }

    /**
     * Reuses the cached token task per tenant. A tenant for which zzag.zzd is true shares the "*"
     * slot. A forced refresh always starts a new config fetch.
     */
    public Task getToken(String tenantId, Boolean forceRefresh, RecaptchaAction action) {
        boolean useWildcard = zzag.zzd(tenantId);
        String cacheKey = "*";
        if (useWildcard) {
            tenantId = "*";
        }
        HashMap tasks = (HashMap) this.first;
        Task task = (Task) tasks.get(tenantId);
        if (forceRefresh || task == null) {
            if (!zzag.zzd(tenantId)) {
                cacheKey = tenantId;
            }
            // Reached when the tenant had no cached task or a refresh was forced; a forced refresh
            // skips the cache lookup.
            if (forceRefresh || (task = (Task) tasks.get(cacheKey)) == null) {
                FirebaseAuth auth = (FirebaseAuth) this.fourth;
                String authTenantId = auth.i;
                // The continuation is built with this instance and the cache key, then kind 2, so
                // the fetched result can be tied back to that slot.
                task = auth.e.zzl(authTenantId, "RECAPTCHA_ENTERPRISE").continueWithTask(new common.Handler(this, cacheKey, 2));
            }
        }
        return task.continueWithTask(new recaptcha.TokenStep(action, 5));
    }

    @Override
    public Object then(Task task) {
        switch (this.kind) {
            // Kind 1 wraps the first call. On a MISSING_RECAPTCHA_TOKEN failure it fetches a
            // reCAPTCHA Enterprise token and runs the call again. Any other failure passes through
            // unchanged.
            case 1: {
                RecaptchaAction action = (RecaptchaAction) this.second;
                FirebaseAuth auth = (FirebaseAuth) this.third;
                String tenantId = (String) this.first;
                recaptcha.TokenStep tokenStep = (recaptcha.TokenStep) this.fourth;
                Task result;
                if (task.isSuccessful()) {
                    result = Tasks.forResult(task.getResult());
                } else {
                    Exception exception = Preconditions.checkNotNull(task.getException());
                    int marker = zzaaj.zzb;
                    if (exception instanceof authapi.AuthError && ((authapi.AuthError) exception).code.endsWith("MISSING_RECAPTCHA_TOKEN")) {
                        if (Log.isLoggable("RecaptchaCallWrapper", 4)) {
                            "Falling back to recaptcha enterprise flow for action ".concat(String.valueOf(action));
                        }
                        // The token source on the auth object is created lazily. It is assigned
                        // under the auth object's lock, and the value is read back through
                        // auth.c().
                        if (auth.c() == null) {
                            CrashReportSender created = new CrashReportSender(auth.a, auth);
                            synchronized (auth) {
                                auth.j = created;
                            }
                        }
                        CrashReportSender tokenSource = auth.c();
                        Task tokenTask = tokenSource.getToken(tenantId, Boolean.FALSE, action);
                        // A kind-2 continuation is chained after the retried call so that an
                        // invalid-token reply triggers one forced refresh.
                        CrashReportSender retry = new CrashReportSender(tenantId, tokenSource, action, tokenStep, 2);
                        result = tokenTask.continueWithTask(tokenStep).continueWithTask(retry);
                    } else {
                        String.valueOf(action);
                        exception.getMessage();
                        result = Tasks.forException(exception);
                    }
                }
                return result;
            }
            // Kind 2 handles INVALID_RECAPTCHA_TOKEN by forcing a config refresh, getting a new
            // token and retrying once; any other outcome is returned as it came.
            default:
                if (!task.isSuccessful()) {
                    Exception exception = Preconditions.checkNotNull(task.getException());
                    int marker = zzaaj.zzb;
                    if (exception instanceof authapi.AuthError && ((authapi.AuthError) exception).code.endsWith("INVALID_RECAPTCHA_TOKEN")) {
                        boolean loggable = Log.isLoggable("RecaptchaCallWrapper", 4);
                        String tenantId = (String) this.first;
                        if (loggable) {
                            "Invalid token - Refreshing Recaptcha Enterprise config and fetching new token for tenant "
                                    .concat(String.valueOf(tenantId));
                        }
                        Boolean forceRefresh = Boolean.TRUE;
                        RecaptchaAction action = (RecaptchaAction) this.third;
                        task = ((CrashReportSender) this.second).getToken(tenantId, forceRefresh, action).continueWithTask((recaptcha.TokenStep) this.fourth);
                    }
                }
                return task;
        }
    }

    public CrashReportSender(RecaptchaAction action, FirebaseAuth auth, String tenantId, recaptcha.TokenStep tokenStep) {
        this.kind = 1;
        this.second = action;
        this.third = auth;
        this.first = tenantId;
        this.fourth = tokenStep;
    }

    public CrashReportSender(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    public CrashReportSender(platform.AppHandle app, FirebaseAuth auth) {
        this.kind = 3;
        this.first = new HashMap<>();
        this.third = app;
        this.fourth = auth;
    }

    public CrashReportSender(components.Component component, components.DependencyContainer container) {
        this.kind = 4;
        // Sorts each declared dependency by injection mode and type. Injection 0 is direct,
        // injection 2 is deferred, and any other value means a provider; type 2 marks a set.
        HashSet directKeys = new HashSet<>();
        HashSet providerKeys = new HashSet<>();
        HashSet deferredKeys = new HashSet<>();
        HashSet setKeys = new HashSet<>();
        HashSet setProviderKeys = new HashSet<>();
        for (app.di.Dependency dependency : (Set<app.di.Dependency>) component.dependencies) {
            int injection = dependency.injection;
            boolean direct = injection == 0;
            int type = dependency.type;
            components.DependencyKey key = dependency.key;
            if (direct) {
                if (type == 2) {
                    setKeys.add(key);
                } else {
                    directKeys.add(key);
                }
            } else if (injection == 2) {
                deferredKeys.add(key);
            } else if (type == 2) {
                setProviderKeys.add(key);
            } else {
                providerKeys.add(key);
            }
        }
        // Components that publish events are always allowed to ask for a Publisher directly.
        if (!component.publishedEvents.isEmpty()) {
            directKeys.add(components.DependencyKey.of(events.Publisher.class));
        }
        this.first = Collections.unmodifiableSet(directKeys);
        this.second = Collections.unmodifiableSet(providerKeys);
        Collections.unmodifiableSet(deferredKeys);
        this.third = Collections.unmodifiableSet(setKeys);
        Collections.unmodifiableSet(setProviderKeys);
        this.fourth = container;
    }

    public CrashReportSender(loading.StreamSource source, loading.MetadataParser parser, storage.MetadataContainer container) {
        this.kind = 5;
        this.first = source;
        this.second = parser;
        this.third = container;
        this.fourth = new ConcurrentHashMap<>();
    }

    /**
     * Kind 0 starts with a fresh ArrayDeque in fourth and nulls in the other three fields.
     */
    public CrashReportSender() {
        this.kind = 0;
        this.first = null;
        this.second = null;
        this.third = null;
        this.fourth = new ArrayDeque<>();
    }
}
