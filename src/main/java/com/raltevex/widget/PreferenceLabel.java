/*
 * Preference row with a text label and an optional icon, built from its own layout. text and
 * textColor must be set before the view is created. setIcon can be called at any time: it stores
 * the id and updates the icon if a view already exists.
 */
package com.raltevex.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltevex.R;

public class PreferenceLabel extends Preference {

    /**
     * 0 means no icon; setIcon then hides the icon view.
     */
    public int iconResId;

    public ImageView iconView;

    public int textColor;

    public TextView textView;

    public String text;

    public PreferenceLabel(Context context, AttributeSet attrs) {
        super(context, attrs);

        iconResId = 0;
        textColor = 0;
    }

    /**
     * Two labels share one row type, so the list may hand over the other label's row; that row
     * shows the other text, so each label builds its own.
     */
    @Override
    public final View getView(View convertView, ViewGroup parent) {
        return super.getView(null, parent);
    }

    @Override
    public final View onCreateView(ViewGroup parent) {

        // The superclass view is discarded; only its setup side effects are kept, and the custom
        // layout is returned.
        super.onCreateView(parent);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.preference_label, parent, false);

        textView = view.findViewById(R.id.main_text);
        textView.setText(text);

        // Zero keeps the layout's text colour.
        if (textColor != 0 && textView != null)
            textView.setTextColor(textColor);

        iconView = view.findViewById(R.id.icon);
        // Applies the stored icon to the new view, so an icon set before the view existed still
        // appears.
        setIcon(iconResId);

        return view;
    }

    @Override
    public final void setIcon(int resId) {

        iconResId = resId;
        // Before onCreateView runs there is no view, so only the id is stored.
        if (iconView != null) {
            if (resId == 0) {
                iconView.setVisibility(View.GONE);
            } else {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(iconResId);
            }
        }
    }
}
