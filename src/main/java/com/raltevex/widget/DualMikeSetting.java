/*
 * A settings row with an icon, title, subtitle, check mark and a content container. Callers fill
 * the header with setHeader, add views to the container with addContentView, and toggle the check
 * mark.
 */
package com.raltevex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.raltevex.R;

import app.scheduling.Constants;

public class DualMikeSetting extends RelativeLayout {

    public final ImageView checkView;
    public final RelativeLayout container;
    public final ImageView iconView;
    public final TextView subtitleView;
    public final TextView titleView;


    public DualMikeSetting(final Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater li = LayoutInflater.from(context);
        View v = li.inflate(R.layout.dual_mike_setting, this);
        iconView = v.findViewById(R.id.dual_mike_setting_icon);
        titleView = v.findViewById(R.id.dual_mike_setting_title);
        subtitleView = v.findViewById(R.id.dual_mike_setting_subtitle);
        checkView = v.findViewById(R.id.dual_mike_setting_check);
        container = v.findViewById(R.id.dual_mike_setting_content);
    }


    /* public */

    public final View getFirstChild() {
        // Returns null when no content view has been added.
        if (container.getChildCount() > 0) {
            return container.getChildAt(0);
        }

        return null;
    }

    public final void setCheckVisible(boolean isVisible) {
        // GONE rather than INVISIBLE, so a hidden check mark takes no space.
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        checkView.setVisibility(visibility);
    }

    public final void addContentView(View view, int width) {
        RelativeLayout.LayoutParams lp;
        // The width is in dp; 0 keeps the view's own layout params. For example, 48 becomes
        // dpToPx(48) pixels wide with wrapped height.
        if (width != 0) {
            width = Constants.dpToPx(width);
            lp = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(lp);
        }
        container.addView(view);
    }

    public final void setHeader(int icon, int title, int colorRes) {
        iconView.setImageResource(icon);
        titleView.setText(title);
        // A colorRes of 0 leaves the title's current color unchanged.
        if (colorRes != 0) {
            titleView.setTextColor(getContext().getResources().getColor(colorRes));
        }
    }

}
