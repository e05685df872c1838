/*
 * Holds one discovered Bluetooth device and ranks devices for sorting: connected first, then
 * bonded, then the rest. Bonding is not stored but looked up on the default adapter every time it
 * is asked.
 */
package app.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public final class DeviceItem implements Comparable {
    public final String address;
    /**
     * 2 means connected here; the list adapter also shows a separate status text for state 1.
     */
    public int connectionState;
    public final int deviceType;
    public long lastSeenTime;
    public String name;
    public int signalStrength;
    public boolean visible = true;

    public DeviceItem(int deviceType, String address) {
        this.deviceType = deviceType;
        this.address = address;
    }

    public final boolean isBondedDevice() {
        // getDefaultAdapter returns null on hardware without Bluetooth, and then no device counts
        // as bonded.
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter != null) {
            for (BluetoothDevice bluetoothDevice : defaultAdapter.getBondedDevices()) {
                if (bluetoothDevice != null && bluetoothDevice.getAddress().equals(this.address)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isConnected() {
        return this.connectionState == 2;
    }

    @Override
    public final int compareTo(Object obj) {
        // For example, unbonded A, bonded B and connected C sort to C, B, A.
        DeviceItem deviceItem = (DeviceItem) obj;
        // Equal-rank pairs return 0, so the sort keeps their order.
        if (this.isConnected()) {
            if (!deviceItem.isConnected()) {
                return -1;
            }
            return 0;
        } else if (this.isBondedDevice()) {
            if (!deviceItem.isConnected() && !deviceItem.isBondedDevice()) {
                return -1;
            }
            return deviceItem.isConnected() ? 1 : 0;
        }
        // An unbonded, unconnected device sorts after the connected and bonded ones.
        return deviceItem.isConnected() || deviceItem.isBondedDevice() ? 1 : 0;
    }
}
