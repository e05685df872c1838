package com.raltevex.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import app.preference.ModeCheckListener;

/**
 * Stores the audio queue time as an int: 0 off, 10 or 15 seconds, -1 unlimited.
 */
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
        View v = li.inflate(2131558431, parent, false);
        radioGroup = v.findViewById(2131362329);
        // Defaults to 0, so with nothing stored the off option is checked.
        int value = getPersistedInt(0);

        // values: 10 and 15 seconds, -1 unlimited, anything else off
        int checkedId;
        switch (value) {
            case 10:
                checkedId = 2131362327;
                break;

            case 15:
                checkedId = 2131362328;
                break;

            case -1:
                checkedId = 2131362332;
                break;

            // Any stored value other than 10, 15 or -1 shows as off without being rewritten.
            default:
                checkedId = 2131362333;
        }

        radioGroup.check(checkedId);
        radioGroup.setOnCheckedChangeListener(new ModeCheckListener(this, 0));
        return v;
    }

}
