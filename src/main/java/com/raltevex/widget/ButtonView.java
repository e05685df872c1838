/*
 * A compound view of a background image and a tinted color image; setActive swaps the background
 * drawable and the tint together.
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

public class ButtonView extends RelativeLayout {

    /**
     * Also used by IconView as the tint for disabled icons.
     */
    public static final int highlightColor = Color.parseColor("#708695");

    /**
     * Mirrors the last setActive call; until then the layout's own drawables show.
     */
    public boolean selected;
    public final ImageView backgroundView;
    public final ImageView colorView;


    public ButtonView(final Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater li = LayoutInflater.from(context);
        View v = li.inflate(R.layout.button_view, this);
        colorView = v.findViewById(R.id.button_view_color);
        backgroundView = v.findViewById(R.id.button_view_background);
    }


    /* public */

    public final void setActive(boolean isChecked) {
        selected = isChecked;

        int backgroundRes = R.drawable.button_view_off;
        if (selected) { backgroundRes = R.drawable.button_view_on; }
        backgroundView.setImageResource(backgroundRes);

        // On gives a white tint, off gives the highlight color.
        int color = selected ? Color.WHITE : highlightColor;
        colorView.setColorFilter(color);
    }

}
