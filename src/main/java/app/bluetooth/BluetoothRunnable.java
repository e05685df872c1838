package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

/**
 * The action code picks the job: 0 re-evaluates playback only, and any other value first refreshes
 * the Bluetooth profile state.
 */
public final class BluetoothRunnable implements Runnable {
    public final int action;

    public BluetoothRunnable(int idx) {
        action = idx;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                ScoController.getInstance().onPlaybackChanged();
                break;
            default:
                ScoController store = ScoController.getInstance();
                store.adapter = BluetoothAdapter.getDefaultAdapter();
                if (store.adapter != null) {
                    // A2DP connection is stored in deviceConnected and HEADSET connection in
                    // scoEnabled, before updateScoState reads them.
                    store.deviceConnected = store.adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED;
                    store.scoEnabled = store.adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;

                    store.updateScoState();
                }
                // This runs even when the device has no Bluetooth adapter.
                if (store.isScoRequested()) {
                    store.onPlaybackChanged();
                }
                break;
        }
    }
}
