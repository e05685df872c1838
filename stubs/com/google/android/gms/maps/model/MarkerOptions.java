// Stand-in for Google Maps (a renderer): only the members the app calls.
package com.google.android.gms.maps.model;

/**
 * What a new marker starts with; the anchor is a fraction of the icon (0.5, 1 = bottom centre).
 */
public final class MarkerOptions {
    LatLng position;
    float anchorU = 0.5F;
    float anchorV = 1.0F;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng latLng) {
        this.position = latLng;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }
}
