package ptt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;

import com.raltevex.mainapp.MainApp;

import connection.GaiaClient;
import connection.AccessoryLink;

/**
 * The PTT-Dual's side of its GAIA link. When the link is up it asks for the button events (the
 * layer only does so for the DualMike and DualHeadset) and keeps the device's name, so a bonded
 * PTT-Dual that later reports no name is still recognised.
 */
@SuppressLint("MissingPermission")
public final class PttDualHandler {
    public final MainApp app;
    public GaiaClient client;

    public PttDualHandler(MainApp app) {
        this.app = app;
    }

    public final void onConnected() {
        // client must be set before the link reports it is up; a null client throws.
        GaiaClient client = this.client;
        // The link installs its output just before this call, so the command is not dropped.
        client.sendCommand(AccessoryLink.REGISTER_NOTIFICATION, new byte[] {AccessoryLink.USER_ACTION_EVENT});
        String name = client.layer.getDeviceName(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(client.address));
        // A missing name leaves the stored one in place.
        if (name != null) {
            this.app.settings.preferences.edit().putString("last_ptt_dual_name", name).commit();
        }
    }
}
