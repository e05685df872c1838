package connection;

import android.bluetooth.BluetoothDevice;

import app.util2.FileUtils;

import com.raltevex.gaia.GaiaLayer;
import com.raltevex.mainapp.MainApp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One link to an accessory. Subclasses open and close it; commands are framed here and written to
 * the link's output, so a link without one (the BLE button) leaves them unsent.
 */
public abstract class AccessoryLink {
    /** GAIA command that registers for an event, and the event id of the accessory's buttons. */
    public static final int REGISTER_NOTIFICATION = 0x4001;
    /**
     * The register command's payload is this single event id byte.
     */
    public static final byte USER_ACTION_EVENT = 0x0B;

    public final MainApp app;
    public final String address;
    public boolean connected;
    public GaiaLayer layer;
    public OutputStream output;

    public AccessoryLink(MainApp app, String address) {
        this.app = app;
        this.address = address;
    }

    public abstract void connect(BluetoothDevice device);

    public abstract void disconnect();

    /** Runs on the main thread once the link is up. */
    public abstract void onConnectionReady();

    /** Bytes read from the link, on the main thread. */
    public abstract void onDataReceived(int length, byte[] data);

    /**
     * Writes one GAIA frame; null data sends the command without payload.
     */
    public void sendCommand(int command, byte[] data) {
        // Read once, so that the null check and the write use the same stream even if the link is
        // closed in between.
        OutputStream out = this.output;
        if (out == null) {
            return;
        }
        // A null payload becomes an empty one, so the frame is sent with length 0.
        if (data == null) {
            data = new byte[0];
        }
        try {
            out.write(FileUtils.buildGaiaFrame(command, data.length, data));
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Once the firmware answered, the accessory is asked to report its button presses.
     */
    public void onVersionKnown() {
        // Goes through sendCommand, so it is dropped if the link has no output yet.
        sendCommand(REGISTER_NOTIFICATION, new byte[] {USER_ACTION_EVENT});
    }
}
