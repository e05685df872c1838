/*
 * A string preference for the PTT mode that stores the localized label text of the chosen option.
 * The three labels are read from MainApp string resources when the class loads, and the third is
 * the default. onCreateView matches the stored text to a button and attaches ModeCheckListener
 * with code 1.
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
import com.raltevex.mainapp.MainApp;

import app.preference.ModeCheckListener;

public class PTTModePreference extends Preference {

    public static final String defaultOption;
    public static final String optionFirst;
    public static final String optionSecond;
    public static final String optionThird;
    static {
        optionFirst = MainApp.instance.getString(R.string.ptt_mode_open);
        optionSecond = MainApp.instance.getString(R.string.ptt_mode_mixed);
        optionThird = MainApp.instance.getString(R.string.ptt_mode_ptt);
        defaultOption = optionThird;
    }

    public RadioGroup radioGroup;

    public PTTModePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * All three setters persist whatever string they are given; none checks it against its option.
     */
    public static void setThirdOption(PTTModePreference preference, String value) {
        preference.persistString(value);
    }

    public static void setSecondOption(PTTModePreference preference, String value) {
        preference.persistString(value);
    }

    public static void setFirstOption(PTTModePreference preference, String value) {
        preference.persistString(value);
    }

    @Override
    public final View onCreateView(ViewGroup parent) {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.ptt_mode_preference, parent, false);
        radioGroup = v.findViewById(R.id.ptt_mode_group);
        // Matching is by label text, so a value stored under another locale, or any unknown text,
        // selects the third option.
        String value = getPersistedString(defaultOption);

        int checkedId;
        if (value.equals(optionFirst)) {
            checkedId = R.id.r_first_option;
        } else if (value.equals(optionSecond)) {
            checkedId = R.id.r_second_option;
        } else {
            checkedId = R.id.r_third_option;
        }

        // Checked before the listener is attached, so the initial selection does not fire it.
        radioGroup.check(checkedId);
        radioGroup.setOnCheckedChangeListener(new ModeCheckListener(this, 1));
        return v;
    }
}
