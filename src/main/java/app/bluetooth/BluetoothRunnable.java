/*
 * Runs one of two Bluetooth jobs on the shared ScoController, chosen by the action code given at
 * construction. Action 0 only forwards a playback change. Any other code first reloads the default
 * adapter and the A2DP and headset connection flags, then lets the controller re-evaluate its SCO
 * state.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

public final class BluetoothRunnable implements Runnable {
    public final int action;

    public BluetoothRunnable(int action) {
        this.action = action;
    }

    @Override
    public void run() {
        // Only 0 is a distinct case, so every other value, negative ones included, takes the full
        // refresh path.
        switch (action) {
            case 0:
                ScoController.getInstance().onPlaybackChanged();
                break;
            default:
                ScoController controller = ScoController.getInstance();
                controller.adapter = BluetoothAdapter.getDefaultAdapter();
                // With no adapter, the two flags keep their earlier values and updateScoState is
                // skipped.
                if (controller.adapter != null) {
                    // A2DP connection is stored in a2dpConnected and HEADSET connection in
                    // headsetConnected, before updateScoState reads them.
                    controller.a2dpConnected = controller.adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED;
                    controller.headsetConnected = controller.adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;

                    controller.updateScoState();
                }
                // This check runs even when the adapter is null, so a pending SCO request is still
                // replayed as a playback change.
                if (controller.isScoRequested()) {
                    controller.onPlaybackChanged();
                }
                break;
        }
    }
}
