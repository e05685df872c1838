/*
 * Preference row with a switch that shows the "status" flag from SettingsStore (true when it is
 * not set). Clicks are handled by SettingsClickListener(this, 7). The switch state is read again
 * each time the row view is built.
 */
package com.raltevex.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.raltevex.R;

import app.groups.SettingsClickListener;

import app.bluetooth.SettingsStore;

public class StatusPreference extends Preference {

    public final SettingsStore settings;
    public SwitchCompat statusSwitch;

    public StatusPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Each preference makes its own store from its context; the switch reads its preferences
        // field.
        settings = new SettingsStore(context);
    }

    @Override
    public final View onCreateView(ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.status_preference, parent, false);

        statusSwitch = view.findViewById(R.id.item_switch);
        statusSwitch.setVisibility(View.VISIBLE);
        // Reading the value on every build keeps a rebuilt row in step with the stored flag.
        statusSwitch.setChecked(settings.preferences.getBoolean("status", true));

        // The click listener is set again on each view build; the newer one replaces the older.
        setOnPreferenceClickListener(new SettingsClickListener(this, 7));

        return view;
    }
}
