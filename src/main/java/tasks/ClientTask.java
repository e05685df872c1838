package tasks;

import android.bluetooth.BluetoothAdapter;

import com.raltevex.gaia.GaiaLayer;

import connection.AccessorySlot;
import connection.AccessoryLink;

/**
 * Kind 3: reconnects a dropped link. Only a slot that was up, still wants its link and still holds
 * this client reconnects; a cancelled slot has neither.
 */
public final class ClientTask implements Runnable {
    public final GaiaLayer layer;
    public final AccessoryLink client;
    public final int kind;

    public ClientTask(GaiaLayer layer, AccessoryLink client, int kind) {
        this.layer = layer;
        this.client = client;
        this.kind = kind;
    }

    @Override
    public final void run() {
        AccessorySlot slot = this.layer.getSlot(this.client);
        // The client check stops an old task from reconnecting a link that has since been
        // replaced.
        if (slot != null && slot.reconnect && slot.client == this.client) {
            this.client.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(this.client.address));
            // The state is set as soon as the connect starts; whether it succeeds is reported
            // later on the main thread.
            this.layer.setDeviceState(1, this.client.address);
        }
    }
}
