// Stand-in for Google Maps (a renderer): only the members the app calls.
package com.google.android.gms.maps.model;

/**
 * A point in degrees. Latitude is clamped to [-90, 90], longitude wrapped to [-180, 180).
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        this.longitude = (-180.0 <= longitude && longitude < 180.0)
                ? longitude : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }

    /**
     * With no equals or hashCode here, two LatLng of the same degrees are unequal; Google Maps
     * compares the values.
     */
    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
