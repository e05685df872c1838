/*
 * An int preference edited with a seek bar and three preset labels; the value field mirrors the
 * persisted int. The initial value comes from the stored int or the XML default, which falls back
 * to 2, and the labels report levels 0, 1 and 2 to GpsLevelClickListener.
 */
package com.raltevex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltevex.R;

import app.preference.GpsLevelClickListener;
import app.preference.VolumeSeekListener;

public class GpsPreference extends Preference {

    /**
     * A cached copy of the persisted int; setValue keeps both in step, and onCreateView reads only
     * this copy.
     */
    public int value;
    public SeekBar seekBar;


    public GpsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /* statics */

    public static void setValue(GpsPreference preference, int value) {
        preference.value = value;
        preference.persistInt(value);
    }


    /* Preference */

    @Override
    public final View onCreateView(ViewGroup parent) {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.gps_preference, parent, false);

        seekBar = v.findViewById(R.id.gps_seekbar);
        // The bar shows the value as of view creation; SeekBar clamps progress beyond its max.
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(new VolumeSeekListener(this, 0));

        TextView lowSignal = v.findViewById(R.id.gps_low);
        lowSignal.setOnClickListener(new GpsLevelClickListener(this, 0));
        TextView mediumSignal = v.findViewById(R.id.gps_medium);
        mediumSignal.setOnClickListener(new GpsLevelClickListener(this, 1));
        TextView highSignal = v.findViewById(R.id.gps_high);
        highSignal.setOnClickListener(new GpsLevelClickListener(this, 2));

        return v;
    }

    @Override
    public final Object onGetDefaultValue(TypedArray a, int index) {
        // Falls back to 2 when the XML default is not an integer.
        return a.getInteger(index, 2);
    }

    @Override
    public final void onSetInitialValue(boolean restore, Object defaultValue) {
        if (restore) {
            // When restoring with nothing stored, the fallback 2 matches the XML fallback.
            value = getPersistedInt(2);
        } else {
            value = (int) defaultValue;
            persistInt(value);
        }
    }

}
