package callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import app.bluetooth.BleGattConnection;
import app.bluetooth.GattTask;
import app.bluetooth.PendingOperation;

import java.util.Arrays;

/**
 * Kind 1: the BTT Button's GATT link. Found services subscribe to the button characteristic and
 * queue a battery read, and each finished operation starts the next queued one. Button packets
 * (GAIA over GATT: vendor, command, payload) go to the layer; the battery level goes to the
 * connection's batteryLevel, which the main screen shows. Everything runs on the main thread.
 */
public final class GattCallback extends BluetoothGattCallback {
    /**
     * Matched against bytes 2 and 3 of a button packet, high byte first.
     */
    public static final int EVENT_NOTIFICATION = 0x4003;

    public final BleGattConnection connection;
    public final int kind;

    public GattCallback(BleGattConnection connection, int kind) {
        this.connection = connection;
        this.kind = kind;
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        BleGattConnection conn = this.connection;
        // Services are discovered only after a successful connect.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            conn.connected = true;
            gatt.discoverServices();
        } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
            conn.mainHandler.post(new GattTask(conn, 1));
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BleGattConnection conn = this.connection;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            conn.mainHandler.post(new GattTask(conn, 1));
            return;
        }
        conn.mainHandler.post(() -> {
            // Callbacks from a previous gatt are ignored once the connection holds a new one.
            if (conn.gatt != gatt) {
                return;
            }
            conn.enableNotifications(BleGattConnection.GAIA_SERVICE_UUID, BleGattConnection.GAIA_NOTIFY_UUID);
            PendingOperation read = new PendingOperation();
            read.operationType = 1;
            read.serviceUuid = BleGattConnection.BATTERY_SERVICE_UUID;
            read.characteristicUuid = BleGattConnection.BATTERY_LEVEL_UUID;
            conn.pendingOperations.add(read);
            // The queue starts only when idle; otherwise operationDone starts the next operation.
            if (!conn.operationInProgress) {
                BleGattConnection.processNextOperation(conn);
            }
            // Posted last, so it runs after the subscription and the read are queued.
            conn.mainHandler.post(new GattTask(conn, 0));
        });
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // The notification subscription finishes here, whatever its status, freeing the queue.
        operationDone(gatt);
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            received(gatt, characteristic, characteristic.getValue());
        }
        // A failed read also frees the queue, so one error does not stall later operations.
        operationDone(gatt);
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications are not queued operations and leave the queue alone.
        received(gatt, characteristic, characteristic.getValue());
    }

    public final void operationDone(BluetoothGatt gatt) {
        BleGattConnection conn = this.connection;
        conn.mainHandler.post(() -> {
            if (conn.gatt == gatt) {
                conn.operationInProgress = false;
                BleGattConnection.processNextOperation(conn);
            }
        });
    }

    public final void received(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        BleGattConnection conn = this.connection;
        if (value == null || value.length == 0) {
            return;
        }
        if (BleGattConnection.BATTERY_LEVEL_UUID.equals(characteristic.getUuid())) {
            // Read as unsigned: the byte 0x64 gives 100.
            int level = value[0] & 0xFF;
            conn.mainHandler.post(() -> {
                // Unlike button packets, the level is stored without checking that the gatt is
                // still current.
                conn.batteryLevel = level;
                Intent intent = new Intent();
                intent.setAction("bt_button_action");
                conn.app.sendBroadcast(intent);
            });
        } else if (value.length >= 4 && (((value[2] & 0xFF) << 8) | (value[3] & 0xFF)) == EVENT_NOTIFICATION) {
            // The payload after the 4-byte header goes to the layer; a bare 4-byte header gives an
            // empty packet. It is copied so the posted task keeps its own array.
            byte[] packet = Arrays.copyOfRange(value, 4, value.length);
            conn.mainHandler.post(() -> {
                if (conn.gatt == gatt && conn.layer != null) {
                    conn.layer.handleButtonPacket(conn, packet);
                }
            });
        }
    }
}
