/*
 * Keeps one options row's child views so a recycled row skips findViewById.
 */
package app.ui.options;

import android.widget.ImageView;
import android.widget.TextView;

public final class ItemViewHolder {
    public TextView titleView;
    public ImageView icon;
    public ImageView checkIcon;
}
