/*
 * Stores an audio queue setting as an int and shows it as a radio group. The static setters
 * persist one of 0, 10, 15 or -1, and onCreateView maps the persisted value to a button before
 * attaching ModeCheckListener with code 0.
 */
package com.raltevex.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.raltevex.R;

import app.preference.ModeCheckListener;

public class AudioQueuePreference extends Preference {

    public RadioGroup radioGroup;

    public AudioQueuePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setOffValue(AudioQueuePreference preference) {
        preference.persistInt(0);
    }

    public static void setValueTen(AudioQueuePreference preference) {
        preference.persistInt(10);
    }

    public static void setValueFifteen(AudioQueuePreference preference) {
        preference.persistInt(15);
    }

    public static void setValueUnlimited(AudioQueuePreference preference) {
        preference.persistInt(-1);
    }

    @Override
    public final View onCreateView(ViewGroup parent) {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.audio_queue_preference, parent, false);
        radioGroup = v.findViewById(R.id.audio_queue_group);
        // With nothing stored the default 0 selects the off button.
        int value = getPersistedInt(0);

        // values: 10 and 15 seconds, -1 unlimited, anything else off
        int checkedId;
        switch (value) {
            case 10:
                checkedId = R.id.r_10_sec;
                break;

            case 15:
                checkedId = R.id.r_15_sec;
                break;

            case -1:
                checkedId = R.id.r_disabled;
                break;

            // A stored value outside the known set, such as 20, shows the off button but is not
            // rewritten.
            default:
                checkedId = R.id.r_0_off;
        }

        // The button is checked before the listener is attached, so the initial selection does not
        // fire it.
        radioGroup.check(checkedId);
        radioGroup.setOnCheckedChangeListener(new ModeCheckListener(this, 0));
        return v;
    }

}
