package connection;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.raltevex.gaia.GaiaLayer;

import java.util.List;

/**
 * Turns LE scan hits into accessory entries, by name: DUALMIKE or CBTalk is type 1, a PTT name 2,
 * "Midland BTT Button" 8 and DUALHEADSET 4. Other named devices are ignored for the rest of the
 * scan. A hit of the remembered accessory lets the layer connect it again.
 */
@SuppressLint("MissingPermission")
public final class GaiaScanCallback extends ScanCallback {
    public final GaiaLayer layer;

    public GaiaScanCallback(GaiaLayer layer) {
        this.layer = layer;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        String name = GaiaLayer.getScanDeviceName(this.layer, result);
        // Ignored addresses are skipped before any name matching.
        if (name == null || device == null || this.layer.ignoredAddresses.contains(device.getAddress())) {
            return;
        }
        int type;
        // The first match wins, so the order of these tests decides the type of a name that
        // matches more than one.
        if (name.contains("DUALMIKE") || name.contains("CBTalk")) {
            type = 1;
        } else if (GaiaLayer.isPttDeviceName(name)) {
            type = 2;
        } else if (name.contains("Midland BTT Button")) {
            type = 8;
        } else if (name.contains("DUALHEADSET")) {
            type = 4;
        } else {
            // Later hits of this device stop at the ignore check above.
            this.layer.ignoredAddresses.add(device.getAddress());
            return;
        }
        this.layer.saveDevice(device.getAddress(), name, type, result.getRssi());
        // False marks a scan hit; the headset-profile path passes true.
        this.layer.onDeviceFound(device, false);
    }

    @Override
    public final void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult result : results) {
            // Batch results take the same path; onScanResult does not use the callback type.
            onScanResult(0, result);
        }
    }
}
