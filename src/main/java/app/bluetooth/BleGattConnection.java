/*
 * Wraps one GATT connection to a device address and runs GATT requests one at a time behind the
 * operationInProgress flag. connect opens the link with gattCallback as its callback.
 * enableNotifications and processNextOperation either send a request at once and mark the link
 * busy, or append a PendingOperation to pendingOperations while a request is in flight.
 * processNextOperation takes the head of that list and replays it. disconnect empties the list,
 * clears the busy flag, closes the handle and tells the layer.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import callbacks.GattCallback;
import com.raltevex.mainapp.MainApp;
import connection.AccessoryLink;
import util.EnumCode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * GATT connection to an earphone.
 * <p>
 * Queues characteristic reads and notification subscriptions so only one GATT operation runs at a time.
 *
 */
public final class BleGattConnection extends AccessoryLink {

    public static final UUID GAIA_SERVICE_UUID = UUID
            .fromString("41df72e4-9721-41bd-b27f-f507a94d9634");

    public static final UUID GAIA_CONTROL_UUID = UUID
            .fromString("43e9d729-2fc6-430f-b835-5192acb96518");

    public static final UUID GAIA_DATA_UUID = UUID
            .fromString("b26c1523-94cb-414b-b448-262f1c613e67");

    public static final UUID GAIA_NOTIFY_UUID = UUID
            .fromString("b26c1524-94cb-414b-b448-262f1c613e67");

    public static final UUID BATTERY_SERVICE_UUID = UUID
            .fromString("0000180F-0000-1000-8000-00805f9b34fb");

    public static final UUID BATTERY_LEVEL_UUID = UUID
            .fromString("00002a19-0000-1000-8000-00805f9b34fb");

    public BluetoothGatt gatt;

    /**
     * Set when a descriptor write or characteristic read is sent and reset in disconnect; while it
     * is true, new requests are queued instead of sent.
     */
    public boolean operationInProgress;

    /**
     * Battery level in percent, 100 until the first reading.
     */
    public int batteryLevel = 100;

    public final GattCallback gattCallback;

    public final Handler mainHandler;

    /**
     * First-in first-out list of deferred requests: entries are appended at the end and taken from
     * index 0.
     */
    public final ArrayList<PendingOperation> pendingOperations = new ArrayList<>();

    public BleGattConnection(MainApp app, String address) {
        super(app, address);
        this.gattCallback = new GattCallback(this, 1);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void connect(BluetoothDevice device) {
        if (Build.VERSION.SDK_INT >= 23) {
            // From API 23 the connection asks for the LE transport; both open it without
            // auto-connect.
            this.gatt = device.connectGatt(this.app, false, this.gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            this.gatt = device.connectGatt(this.app, false, this.gattCallback);
        }
    }

    /** Disconnects and closes the GATT connection. */
    @Override
    public final void disconnect() {
        // The state is reset before the null check, so even a call with no open handle leaves the
        // queue empty and the link idle.
        this.operationInProgress = false;
        this.pendingOperations.clear();
        this.connected = false;
        if (this.gatt != null) {
            this.gatt.close();
            this.gatt = null;

            // The layer is told only when a handle was open, so a second disconnect call does not
            // report the disconnect again.
            if ( this.layer != null ) {
                this.layer.onLinkDisconnected(this);
            }
        }
    }

    @Override
    public final void onConnectionReady() {
    }

    @Override
    public final void onDataReceived(int length, byte[] data) {
    }

    /** Enables GATT notifications on the specified characteristic. */
    public final void enableNotifications(UUID serviceUuid, UUID charUuid) {
        BluetoothGattService service = this.gatt.getService(serviceUuid);
        if (service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUuid);
            if (characteristic != null) {
                if (this.operationInProgress) {
                    PendingOperation op = new PendingOperation();
                    op.operationType = 2;
                    op.serviceUuid = serviceUuid;
                    op.characteristicUuid = charUuid;
                    this.pendingOperations.add(op);
                } else {
                    this.gatt.setCharacteristicNotification(characteristic, true);
                    List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                    // The first descriptor is used as the client configuration descriptor; with no
                    // descriptors, local notification is enabled, nothing is written, and the link
                    // stays idle.
                    if (descriptors.size() > 0) {
                        BluetoothGattDescriptor cccd = descriptors.get(0);
                        // The busy flag is raised only when the value was set and the write is
                        // about to be sent, so a failed setValue never blocks later requests.
                        if (cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                            this.operationInProgress = true;
                            this.gatt.writeDescriptor(cccd);
                        }
                    }
                }
            }
        }
    }

    /** Processes the next pending GATT operation in the queue. */
    public static void processNextOperation(BleGattConnection conn) {
        ArrayList<PendingOperation> queue = conn.pendingOperations;
        if (queue.size() <= 0) {
            return;
        }
        // The head is removed before its service and characteristic are looked up, so an entry
        // whose service or characteristic is missing is dropped, not retried.
        PendingOperation op = queue.remove(0);
        // The stored type goes through EnumCode.ordinal: kind 0 reads a characteristic, kind 1
        // re-enters enableNotifications, and any other kind is discarded.
        int kind = EnumCode.ordinal(op.operationType);
        UUID serviceUuid = op.serviceUuid;
        UUID charUuid = op.characteristicUuid;
        if (kind == 0) {
            BluetoothGattService service = conn.gatt.getService(serviceUuid);
            if (service == null) {
                return;
            }
            BluetoothGattCharacteristic ch = service.getCharacteristic(charUuid);
            if (ch == null) {
                return;
            }
            // While another request is in flight, the read is appended again with type 1;
            // otherwise the link is marked busy before readCharacteristic is sent.
            if (conn.operationInProgress) {
                PendingOperation req = new PendingOperation();
                req.operationType = 1;
                req.serviceUuid = serviceUuid;
                req.characteristicUuid = charUuid;
                queue.add(req);
            } else {
                conn.operationInProgress = true;
                conn.gatt.readCharacteristic(ch);
            }
        } else if (kind == 1) {
            conn.enableNotifications(serviceUuid, charUuid);
        }
    }
}
