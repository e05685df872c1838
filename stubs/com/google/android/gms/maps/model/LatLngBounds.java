// Stand-in for Google Maps (a renderer): only the members the app calls.
package com.google.android.gms.maps.model;

/**
 * A latitude/longitude rectangle; west may be greater than east when it crosses the 180th
 * meridian.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest.latitude > northeast.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /**
     * The smallest bounds holding this one and the point; a longitude outside is reached by the
     * shorter way round, west or east.
     */
    public LatLngBounds including(LatLng point) {
        double south = Math.min(southwest.latitude, point.latitude);
        double north = Math.max(northeast.latitude, point.latitude);
        double west = southwest.longitude;
        double east = northeast.longitude;
        double lng = point.longitude;
        boolean inside = west <= east ? (west <= lng && lng <= east) : (west <= lng || lng <= east);
        if (!inside) {
            double westward = ((west - lng) + 360.0) % 360.0;
            double eastward = ((lng - east) + 360.0) % 360.0;
            if (westward < eastward) {
                west = lng;
            } else {
                east = lng;
            }
        }
        return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
    }
}
