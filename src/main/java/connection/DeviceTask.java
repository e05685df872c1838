package connection;

import android.content.SharedPreferences;
import android.bluetooth.BluetoothDevice;

import com.raltevex.gaia.GaiaLayer;

/**
 * Kind 0: the device was unpaired. Its link is closed, its entry dropped and it is no longer
 * remembered as the accessory to reconnect.
 */
public final class DeviceTask implements Runnable {
    public final GaiaLayer layer;
    public final BluetoothDevice device;
    public final int kind;

    public DeviceTask(GaiaLayer layer, BluetoothDevice device, int kind) {
        this.layer = layer;
        this.device = device;
        this.kind = kind;
    }

    @Override
    public final void run() {
        GaiaLayer layer = this.layer;
        String address = this.device.getAddress();
        // Every slot whose link points at this address is closed.
        AccessorySlot[] slots = {layer.dualMikeSlot, layer.pttSlot, layer.dualHeadsetSlot, layer.buttonSlot};
        for (AccessorySlot slot : slots) {
            if (slot.client != null && address.equals(slot.client.address)) {
                layer.closeSlots(slot.type);
            }
        }
        layer.devicesByAddress.remove(address);
        SharedPreferences preferences = layer.settings.preferences;
        SharedPreferences.Editor editor = preferences.edit();
        // Only remembered entries that name this device are removed.
        if (address.equals(preferences.getString("last_ptt_dual", ""))) {
            editor.remove("last_ptt_dual").remove("last_ptt_dual_name");
        }
        if (address.equals(preferences.getString("last_dual_target", ""))) {
            editor.remove("last_dual_target");
        }
        // Both removals are written together, synchronously.
        editor.commit();
        // The app may be null. Listeners are told last, once the entry and the remembered
        // addresses are gone.
        if (layer.app != null) {
            layer.app.notifyDevicesChanged();
        }
    }
}
