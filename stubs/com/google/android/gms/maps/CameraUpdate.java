// Stand-in for Google Maps (a renderer): only the members the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move: either a target with a zoom, or bounds to fit with a padding in pixels.
 */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * Sets the map's camera. Fitting bounds needs the view's size, so it throws before layout,
     * like the real map.
     */
    void applyTo(GoogleMap map) {
        if (bounds == null) {
            map.target = target;
            map.zoom = GoogleMap.clampZoom(zoom);
            return;
        }
        int width = map.view.getWidth();
        int height = map.view.getHeight();
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
        double west = GoogleMap.worldX(bounds.southwest.longitude);
        double east = GoogleMap.worldX(bounds.northeast.longitude);
        if (east < west) east += 1.0;
        double north = GoogleMap.worldY(bounds.northeast.latitude);
        double south = GoogleMap.worldY(bounds.southwest.latitude);
        map.target = new LatLng(GoogleMap.latitudeOf((north + south) / 2), GoogleMap.longitudeOf((west + east) / 2));

        double tile = GoogleMap.TILE_DP * map.view.getResources().getDisplayMetrics().density;
        double zoomX = east > west ? log2(Math.max(1, width - 2 * padding) / ((east - west) * tile)) : GoogleMap.MAX_ZOOM;
        double zoomY = south > north ? log2(Math.max(1, height - 2 * padding) / ((south - north) * tile)) : GoogleMap.MAX_ZOOM;
        map.zoom = GoogleMap.clampZoom((float) Math.min(zoomX, zoomY));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
