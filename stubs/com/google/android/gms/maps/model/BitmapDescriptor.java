// Stand-in for Google Maps (a renderer): only the members the app calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * The picture a marker is drawn with.
 */
public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
