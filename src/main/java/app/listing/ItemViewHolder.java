/*
 * Holds one row's container, icon and text views, so ItemAdapter looks them up only once per
 * inflated row.
 */
package app.listing;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ItemViewHolder {

    public LinearLayout container;
    public ImageView iconView;
    public TextView nameView;

}
