package connection;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.raltevex.gaia.GaiaLayer;

/**
 * First touch of a bonded, remembered PTT or button accessory: once it answers, the probe is
 * closed and the accessory's own link is opened; if it does not, it is shown as not connected.
 */
@SuppressLint("MissingPermission")
public final class DeviceGattCallback extends BluetoothGattCallback {
    public final GaiaLayer layer;
    public final BluetoothDevice device;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DeviceGattCallback(GaiaLayer layer, BluetoothDevice device) {
        this.layer = layer;
        this.device = device;
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Worked out on the callback's own thread; the rest runs on the main thread.
        boolean reached = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
        this.mainHandler.post(() -> {
            // The probe is closed whether it reached the device or not, before the accessory's own
            // link is opened.
            gatt.close();
            // The layer's reference is cleared only if it still names this probe, so a newer probe
            // stays.
            if (this.layer.gatt == gatt) {
                this.layer.gatt = null;
            }
            if (reached) {
                this.layer.connectPtt(this.device);
            } else {
                this.layer.setDeviceState(0, this.device.getAddress());
            }
        });
    }
}
