package app.bluetooth;

import java.util.UUID;

/** Pending characteristic read or notification subscription. */
public final class PendingOperation {

    /**
     * 1 = read, 2 = notify.
     */
    public int operationType;

    /** Service UUID. */
    public UUID serviceUuid;

    /** Characteristic UUID. */
    public UUID characteristicUuid;
}
