/*
 * Runnable that completes one connection step. Action 0 records the GATT device with MainApp and
 * reports the link as connected to its layer; any other action releases a dialing call and then
 * disconnects the link.
 */
package app.bluetooth;

import com.raltevex.mainapp.MainApp;

/** Runs a connection step: action 0 announces the connected device, any other value disconnects. */
public final class GattTask implements Runnable {

    public final BleGattConnection connection;

    public final int action;

    public GattTask(BleGattConnection conn, int action) {
        super();
        this.action = action;
        this.connection = conn;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                // Each part is guarded, so a link with no open handle or no layer just skips that
                // part.
                if (this.connection.gatt != null) {
                    MainApp.rememberHeadset(this.connection.gatt.getDevice());
                }
                if (this.connection.layer != null) {
                    this.connection.layer.onLinkConnected(this.connection);
                }
                break;
            default:
                CallController.getInstance().releaseIfDialing();
                this.connection.disconnect();
                break;
        }
    }
}
