/*
 * Preference with a seek bar and a percentage label. maxValue and progress must be set before the
 * view is built. Changes go to VolumeSeekListener(this, 1), and updateValueText redraws the
 * percentage.
 */
package com.raltevex.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltevex.R;

import app.preference.VolumeSeekListener;

public class VolumePreference extends Preference {

    public static final int defaultValue = 0;
    public Integer id;
    public int progress;
    public int maxValue;

    public TextView valueText;
    public SeekBar seekBar;

    public VolumePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void updateValueText() {
        // valueText is null until onCreateView runs, so early calls do nothing.
        if (valueText != null) {
            int max = seekBar.getMax();
            // Integer division rounds down, and max must be above zero. For example, progress 37
            // of 50 gives 3700 / 50 = 74, shown as "74%".
            int percentage = (seekBar.getProgress() * 100) / max;
            valueText.setText(String.format("%d%%", percentage));
        }
    }

    /**
     * The three sliders share one row type, so the list may hand over another slider's row, whose
     * bar still saves that slider's threshold; each slider builds its own.
     */
    @Override
    public final View getView(View convertView, ViewGroup parent) {
        // Passing null makes the superclass always build a new row, through onCreateView.
        return super.getView(null, parent);
    }

    @Override
    public final View onCreateView(ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.seekbar_pref, parent, false);

        seekBar = view.findViewById(R.id.seekbar);
        // The max is set before the progress, so the progress is not clamped to the bar's default
        // max.
        seekBar.setMax(maxValue);
        seekBar.setProgress(progress);

        valueText = view.findViewById(R.id.textView_value);
        // Shows the percentage as soon as the row appears, without waiting for the first drag.
        updateValueText();

        seekBar.setOnSeekBarChangeListener(new VolumeSeekListener(this, 1));

        return view;
    }
}
