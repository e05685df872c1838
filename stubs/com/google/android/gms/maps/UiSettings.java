// Stand-in for Google Maps (a renderer): only the members the app calls.
package com.google.android.gms.maps;

/**
 * Switches for the map's own controls; all start on, as on a real map.
 */
public final class UiSettings {
    /**
     * Only stored: this stub draws no controls, which Google Maps shows or hides by these flags.
     */
    boolean compassEnabled = true;
    boolean zoomControlsEnabled = true;
    boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
