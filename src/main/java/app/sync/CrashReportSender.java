/*
 * Holds four untyped slots whose roles depend on the constructor, plus a lazily created shared
 * instance. The no-argument form leaves three slots empty and puts an ArrayDeque in the fourth.
 * The permission checks then use the third and second slots to cache the network-state and
 * wake-lock results, so each permission is asked of the context once and reused afterwards.
 */
package app.sync;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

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

// The meaning of the four object fields depends on the constructor that was used; kind only
// records which one.
public final class CrashReportSender {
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
     * Synchronized so that concurrent first calls create only one instance; every later call
     * returns that same object.
     */
    public static synchronized CrashReportSender getInstance() {
        if (instance == null) {
            instance = new CrashReportSender();
        }
        return instance;
    }

    public boolean hasAccessNetworkStatePermission(Context context) {
        // The slot must hold null or a Boolean, and null means not checked yet.
        // checkCallingOrSelfPermission returns 0 for PERMISSION_GRANTED, so a granted permission
        // is stored as true.
        if ((Boolean) this.third == null) {
            this.third = context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == 0;
        }
        if (!(Boolean) this.third) {
            Log.isLoggable("FirebaseMessaging", 3);
        }
        return (Boolean) this.third;
    }

    public boolean hasWakeLockPermission(Context context) {
        // Same caching as the network-state check, but it uses the second slot for the wake-lock
        // permission.
        if ((Boolean) this.second == null) {
            this.second = context.checkCallingOrSelfPermission("android.permission.WAKE_LOCK") == 0;
        }
        if (!(Boolean) this.second) {
            Log.isLoggable("FirebaseMessaging", 3);
        }
        return (Boolean) this.second;
    }

    /**
     * Stores the arguments as given; for the permission checks to work, the second and third must
     * be null or Boolean.
     */
    public CrashReportSender(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    public CrashReportSender() {
        this.kind = 0;
        this.first = null;
        this.second = null;
        this.third = null;
        this.fourth = new ArrayDeque<>();
    }
}
