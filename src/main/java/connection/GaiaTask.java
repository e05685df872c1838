package connection;

import com.raltevex.gaia.GaiaLayer;

/**
 * Timed work of the layer. 0: a scan was stopped, the list is shown again; 1: next battery poll;
 * 3: the timed scan is over; 4: while the open-ended scan runs, entries unseen for 10 s are
 * dropped every 5 s.
 */
public final class GaiaTask implements Runnable {
    public final GaiaLayer layer;
    public final int kind;

    public GaiaTask(GaiaLayer layer, int kind) {
        this.layer = layer;
        this.kind = kind;
    }

    @Override
    public final void run() {
        GaiaLayer layer = this.layer;
        // Kind 2 is not handled separately: any kind other than 0, 1 and 3 runs the sweep.
        switch (this.kind) {
            case 0:
                if (layer.app != null) {
                    layer.app.notifyDevicesChanged();
                }
                break;
            case 1:
                layer.scheduleRequest();
                break;
            case 3:
                layer.stopScan();
                break;
            default:
                // The sweep reposts itself only while oneShotScan and scanning are both set; the
                // first run after either is cleared ends the chain.
                if (layer.oneShotScan && layer.scanning) {
                    layer.removeStaleDevices(true);
                    layer.handler.postDelayed(new GaiaTask(layer, 4), 5000L);
                }
                break;
        }
    }
}
