/*
 * Feeds a ListView with rows built from the DeviceItem list that DeviceListFragment sorts and
 * assigns to items. Each row view is inflated once with a DeviceRowHolder in its tag and then
 * rebound on reuse, so each field the binding touches is reset before conditional steps set it
 * again.
 */
package app.devices;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltevex.gaia.GaiaLayer;
import com.raltevex.mainapp.MainApp;

import java.util.ArrayList;

public final class DeviceListAdapter extends BaseAdapter {
    public final Context context;
    public final LayoutInflater inflater;
    /**
     * Replaced as a whole by DeviceListFragment.loadDevices; while null, the adapter reports no
     * rows.
     */
    public ArrayList items;

    public DeviceListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public final int getCount() {
        ArrayList arrayList = this.items;
        return arrayList == null ? 0 : arrayList.size();
    }

    @Override
    public final Object getItem(int i) {
        return (DeviceItem) this.items.get(i);
    }

    @Override
    public final long getItemId(int i) {
        // The row position serves as the id, so ids are not stable across reloads.
        return (long) i;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        View rowView;
        DeviceRowHolder deviceRowHolder;
        if (view == null) {
            rowView = this.inflater.inflate(2131558518, viewGroup, false);
            deviceRowHolder = new DeviceRowHolder();
            deviceRowHolder.row = (LinearLayout) rowView.findViewById(2131362210);
            deviceRowHolder.header = (TextView) rowView.findViewById(2131362206);
            deviceRowHolder.typeIcon = (ImageView) rowView.findViewById(2131362207);
            deviceRowHolder.signalIcon = (ImageView) rowView.findViewById(2131362209);
            deviceRowHolder.nameView = (TextView) rowView.findViewById(2131362208);
            deviceRowHolder.statusView = (TextView) rowView.findViewById(2131362211);
            deviceRowHolder.addressView = (TextView) rowView.findViewById(2131362205);
            rowView.setTag(deviceRowHolder);
        } else {
            deviceRowHolder = (DeviceRowHolder) view.getTag();
            rowView = view;
        }
        DeviceItem deviceItem = (DeviceItem) this.items.get(i);
        // A header is shown on the first row and wherever the bonded state changes.
        boolean showHeader = i == 0;
        boolean isBondedDevice = deviceItem.isBondedDevice();
        if (i > 0) {
            // For example, rows bonded, bonded, unbonded get headers on rows 0 and 2; a connected
            // device that is not bonded takes the non-bonded header text.
            showHeader |= isBondedDevice != ((DeviceItem) this.items.get(i - 1)).isBondedDevice();
        }
        deviceRowHolder.header.setVisibility(showHeader ? View.VISIBLE : View.GONE);
        if (showHeader) {
            if (isBondedDevice) {
                deviceRowHolder.header.setText(2131886113);
            } else {
                deviceRowHolder.header.setText(2131886130);
            }
        }
        int deviceType = deviceItem.deviceType;
        if (deviceType == 1) {
            deviceRowHolder.typeIcon.setImageResource(2131230845);
        } else if (deviceType == 2 || deviceType == 8) {
            deviceRowHolder.typeIcon.setImageResource(2131230846);
        } else {
            deviceRowHolder.typeIcon.setImageResource(2131230844);
        }
        // Cleared on every bind because a recycled row may still carry the connected background
        // set below.
        deviceRowHolder.row.setBackground(null);
        deviceRowHolder.nameView.setText(deviceItem.name);
        // Placeholder that stays when the device is not connected, not in state 1 and still
        // visible.
        deviceRowHolder.statusView.setText("--");
        if (deviceItem.isConnected()) {
            deviceRowHolder.statusView.setText(2131886114);
            deviceRowHolder.row.setBackgroundResource(2131231227);
            if (deviceType == 1) {
                MainApp app = MainApp.instance;
                GaiaLayer gaiaLayer;
                int batteryPercent;
                // Battery level is read only for a connected type 1 device while the gaiaLayer
                // link is up and its slot 1 is connected; otherwise it counts as 0 and the status
                // keeps the plain connected text.
                if (app.isGaiaConnected() && (gaiaLayer = app.gaiaLayer).isSlotConnected(1)) {
                    batteryPercent = gaiaLayer.batteryPercent;
                } else {
                    batteryPercent = 0;
                }
                if (batteryPercent > 0) {
                    String string = this.context.getString(2131886112);
                    deviceRowHolder.statusView.setText(String.format(string, Integer.valueOf(batteryPercent)));
                }
            }
        } else if (deviceItem.connectionState == 1) {
            deviceRowHolder.statusView.setText(2131886116);
        } else if (!deviceItem.visible) {
            deviceRowHolder.statusView.setText(2131886119);
        }
        // Signal strength counts only for devices that are neither connected nor bonded; for all
        // others, and for a strength of 0, the icon is hidden.
        if (((!deviceItem.isConnected() && !deviceItem.isBondedDevice()) ? deviceItem.signalStrength : 0) == 0) {
            deviceRowHolder.signalIcon.setVisibility(View.GONE);
        } else {
            ImageView imageView = deviceRowHolder.signalIcon;
            int rssi = (!deviceItem.isConnected() && !deviceItem.isBondedDevice()) ? deviceItem.signalStrength : 0;
            // Thresholds pick one of four images; e.g. -65 fails > -50 but passes > -70, so it
            // gets the second image, while -95 falls through to the last.
            imageView.setImageResource(rssi > -50 ? 2131230852 : rssi > -70 ? 2131230851 : rssi > -90 ? 2131230850 : 2131230849);
            deviceRowHolder.signalIcon.setVisibility(View.VISIBLE);
        }
        deviceRowHolder.addressView.setText(deviceItem.address);
        return rowView;
    }
}
