/*
 * Caches the views of one device row, found once at inflation and kept in the row's tag for reuse.
 */
package app.devices;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class DeviceRowHolder {
    public TextView addressView;
    public TextView header;
    public LinearLayout row;
    public TextView nameView;
    public ImageView signalIcon;
    public TextView statusView;
    public ImageView typeIcon;
}
