/*
 * Wraps a DeviceItem so the connect dialog can carry it as its anchor.
 */
package app.devices;

public final class DeviceItemHolder {
    public final DeviceItem item;

    public DeviceItemHolder(DeviceItem item) {
        this.item = item;
    }
}
