package connection;

import android.os.Handler;
import android.os.Looper;

import com.raltevex.gaia.GaiaLayer;

/**
 * One accessory slot of the layer: type 1 DualMike or CBTalk, 2 PTT-Dual, 4 DualHeadset, 8 BTT
 * Button. It holds the slot's link and the handler its reconnect and poll work is posted on.
 */
public final class AccessorySlot {
    public final GaiaLayer layer;
    public final int type;
    public boolean connected;
    public boolean reconnect;
    /**
     * Work posted here runs on the main thread, the same thread as the link callbacks.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public AccessoryLink client;
    public String firmwareVersion;
    public String serialNumber;

    public AccessorySlot(GaiaLayer layer, int type) {
        this.layer = layer;
        this.type = type;
    }

    public final String getDisplayName() {
        switch (this.type) {
            case 1:
                return "DualMike";
            case 2:
                return "PTT-Dual";
            case 4:
                return "DualHeadset";
            // Every other type, 8 included, is named "BTT Button".
            default:
                return "BTT Button";
        }
    }

    /** Sends through the slot's link; an empty slot drops the command. */
    public final void send(int command, byte[] data) {
        // A slot with no client drops the command without an error.
        if (this.client != null) {
            this.client.sendCommand(command, data);
        }
    }
}
