package app.devices;

/**
 * The accessories screen as its fragments see it. GaiaLayer's events reach it through MainApp's
 * listener chain.
 */
public interface AccessoriesHost {
    /** An accessory was found, lost, or changed state. */
    void notifyDevicesChanged();

    /** New battery level of the dual mike, shown in its row. */
    void onBatteryLevel(int percent);

    /** A PTT accessory could not be connected (or the help row was tapped): shows the pairing steps. */
    void onConnectFailed(String name);
}
