package connection;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.raltevex.gaia.GaiaLayer;

import java.util.ArrayList;

/**
 * Connects the bonded DualMike and DualHeadset devices that the headset profile reports as
 * connected, then gives the profile proxy back.
 */
@SuppressLint("MissingPermission")
public final class HeadsetProfileListener implements BluetoothProfile.ServiceListener {
    public final GaiaLayer layer;
    /**
     * A raw list: each element must be a BluetoothDevice, or the cast below throws.
     */
    public final ArrayList devices;
    public final BluetoothAdapter adapter;

    public HeadsetProfileListener(GaiaLayer layer, ArrayList devices, BluetoothAdapter adapter) {
        this.layer = layer;
        this.devices = devices;
        this.adapter = adapter;
    }

    @Override
    public final void onServiceConnected(int profile, BluetoothProfile proxy) {
        for (Object device : this.devices) {
            if (proxy.getConnectionState((BluetoothDevice) device) == BluetoothProfile.STATE_CONNECTED) {
                // True marks a device found through the profile rather than by a scan.
                this.layer.onDeviceFound((BluetoothDevice) device, true);
            }
        }
        // The proxy is given back after this one pass, so connections made later are not seen
        // here.
        this.adapter.closeProfileProxy(profile, proxy);
    }

    @Override
    public final void onServiceDisconnected(int profile) {
    }
}
