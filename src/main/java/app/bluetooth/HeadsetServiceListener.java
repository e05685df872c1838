/*
 * Receives the headset profile proxy. Only if the ScoController already has SCO active does it
 * store the proxy and the first connected device in the controller and start voice recognition on
 * that device.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import java.util.List;

public final class HeadsetServiceListener implements BluetoothProfile.ServiceListener {

    public final ScoController controller;

    /** @param controller the SCO controller to update. */
    public HeadsetServiceListener(ScoController controller) {
        super();
        this.controller = controller;
    }

    @Override
    public final void onServiceConnected(int profile, BluetoothProfile proxy) {
        if (controller.scoActive) {
            List<BluetoothDevice> devices = proxy.getConnectedDevices();

            // With no connected device nothing is stored, so stopSco later skips stopping voice
            // recognition and closing the proxy.
            if (devices.size() > 0) {
                controller.headsetProfile = (BluetoothHeadset) proxy;
                BluetoothDevice device = controller.connectedDevice = devices.get(0);

                try {
                    controller.headsetProfile.startVoiceRecognition(device);
                }
                catch (Exception ex) {
                    // On failure both fields are cleared together, which keeps the paired null
                    // check in stopSco consistent.
                    controller.headsetProfile = null;
                    controller.connectedDevice = null;
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(int profile) {
    }
}
