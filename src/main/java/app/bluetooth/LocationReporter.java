/*
 * Feeds fused location updates from Google Play services to the EventBus as lat/lon JSON under
 * code 600. The fields app, apiClient, locationRequest, priority and enabled are assigned from
 * outside; none of them are set here. Once the client connects, onConnected calls requestUpdates.
 * That method either subscribes at balanced or high accuracy, or calls stopUpdates, which
 * publishes a 0/0 position and unsubscribes. Each fix is forwarded only while location mode is
 * non-zero and a call is active.
 */
package app.bluetooth;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.raltevex.mainapp.MainApp;

import org.json.JSONException;
import org.json.JSONObject;

import app.messaging.EventBus;

public final class LocationReporter implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public MainApp app;
    public LocationRequest locationRequest;
    public int priority;
    public GoogleApiClient apiClient;
    public boolean enabled;

    /**
     * The zero position is published on every call, even when the client is missing or
     * disconnected; removal is attempted only on a connected client.
     */
    public final void stopUpdates() {
        JSONObject position = new JSONObject();
        try {
            position.put("lat", 0);
            position.put("lon", 0);
        } catch (JSONException ignored) {}

        EventBus.getInstance().send(600, 0, 0, position.toString());

        if (apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
    }

    public final void requestUpdates() {
        if (!enabled) {
            stopUpdates();
            return;
        }

        // A null or unconnected client makes this a no-op; onConnected calls this method again
        // once the connection is made.
        if (apiClient != null && apiClient.isConnected()) {
            // Priority 0 stops updates, 1 selects balanced power and 2 selects high accuracy; any
            // other value leaves the current subscription unchanged.
            if (priority != 0) {
                switch (priority) {
                    case 1:
                        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
                        break;
                    case 2:
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
                        break;
                    default:
                        break;
                }
            } else {
                stopUpdates();
            }
        }
    }

    // Interfaces

    @Override
    public void onConnected(Bundle bundle) {
        requestUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {}

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {}

    @Override
    public void onLocationChanged(Location location) {

        // An unset location mode reads as 2, so fixes are forwarded unless the mode is explicitly
        // 0 or app is null.
        if (app != null && app.settings.preferences.getInt(SettingsStore.locationModeKey, 2) != 0) {
            JSONObject position = new JSONObject();
            try {
                position.put("lat", location.getLatitude());
                position.put("lon", location.getLongitude());
            } catch (JSONException e) {
            }
            // Fixes arriving outside an active call are dropped, not queued.
            if (CallController.getInstance().isActive()) {
                EventBus.getInstance().send(600, 0, 0, position.toString());
            }
        }
    }
}
