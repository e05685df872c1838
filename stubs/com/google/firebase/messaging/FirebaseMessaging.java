// Stand-in for Firebase Messaging (a push service): only the members the app calls.
package com.google.firebase.messaging;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

/**
 * The push service's client: hands out the push token of this installation.
 */
public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * The token as a task; listeners added without an executor hear of it on the main thread.
     */
    public Task<String> getToken() {
        return Tasks.forResult(currentToken());
    }

    /**
     * Made once per process from 32 random bytes, URL-safe Base64.
     */
    synchronized String currentToken() {
        // Random per process here; real tokens come from Firebase servers and persist.
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        }
        return token;
    }
}
