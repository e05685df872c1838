package app.settings.ui;

/**
 * Accessory events that GaiaLayer reports to MainApp, which hands them on to the screen in front.
 */
public interface DualMikeSettingsListener {
    /** The list of known accessories or the state of one of them changed. */
    void notifyDevicesChanged();

    /** A slot (1, 2, 4 or 8) came up or went down. */
    void onSlotConnectionChanged(int type, boolean connected);

    /** A PTT accessory dropped while it was still connecting. */
    void onConnectFailed(String name);

    /** New battery level of the dual mike, in percent. */
    void onBatteryLevel(int percent);

    /** The dual mike reported its ready flag (3860). */
    void onReadyFlag(boolean ready);

    /** The dual mike's serial number as known when its version arrived; null before the first read. */
    void onSerialNumber(String serial);
}
