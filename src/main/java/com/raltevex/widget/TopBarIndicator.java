/*
 * Top-bar item with an icon over a background, shown in a selected or an unselected style.
 * updateState switches the background drawable and the icon tint: white when selected, the my_text
 * colour otherwise.
 */
package com.raltevex.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.raltevex.R;

public class TopBarIndicator extends RelativeLayout {

    public final ImageView iconView;
    public final RelativeLayout background;

    public boolean selected;

    public TopBarIndicator(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // Inflating with this as root attaches the layout to this view, so the lookups below
        // search the inflated children.
        View contentView = LayoutInflater.from(context).inflate(R.layout.topbar_indicator, this);
        iconView = contentView.findViewById(R.id.view_icon);
        background = contentView.findViewById(R.id.background_view);
    }

    public final void updateState(boolean active) {

        selected = active;
        int backgroundRes = (selected ? R.drawable.button_top_bg_selector : R.drawable.button_top_bg);
        background.setBackgroundResource(backgroundRes);
        // The tint colours every opaque pixel of the icon, so the icon artwork's own colours are
        // replaced.
        int colorFilter = selected ? Color.WHITE : getResources().getColor(R.color.my_text);
        iconView.setColorFilter(colorFilter);
    }
}
