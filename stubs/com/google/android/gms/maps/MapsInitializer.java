// Stand-in for Google Maps (a renderer): only the members the app calls.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /**
     * This renderer draws with the platform canvas and needs no Play services, so it can always
     * start: the answer is SUCCESS for any context.
     */
    public static synchronized int initialize(Context context) {
        if (context == null) throw new NullPointerException("context");
        // Always SUCCESS here; Google Maps can return a Play services error code instead.
        return ConnectionResult.SUCCESS;
    }
}
