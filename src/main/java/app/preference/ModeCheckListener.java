/*
 * Radio-group handler that routes the checked button to the matching setter of the stored
 * preference; mode decides which preference type that preference is cast to.
 */
package app.preference;

import android.preference.Preference;
import android.widget.RadioGroup;

import com.raltevex.mainapp.R;
import com.raltevex.widget.AudioQueuePreference;
import com.raltevex.widget.PTTModePreference;

public final class ModeCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final int mode;

    public final Preference preference;

    public ModeCheckListener(Preference preference, int mode) {
        this.mode = mode;
        this.preference = preference;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        // Mode 0 expects an AudioQueuePreference and any other mode a PTTModePreference; a
        // mismatched preference fails with a ClassCastException on the first check.
        switch (mode) {
            case 0:
                final AudioQueuePreference queue = (AudioQueuePreference) preference;

                // Ids not listed here are ignored, so a button without a branch changes nothing.
                if (id == R.id.r_0_off) {
                    AudioQueuePreference.setOffValue(queue);
                } else if (id == R.id.r_10_sec) {
                    AudioQueuePreference.setValueTen(queue);
                } else if (id == R.id.r_15_sec) {
                    AudioQueuePreference.setValueFifteen(queue);
                } else if (id == R.id.r_disabled) {
                    AudioQueuePreference.setValueUnlimited(queue);
                }

                break;

            default:
                final PTTModePreference pttMode = (PTTModePreference) preference;

                // Each setter gets the static option field at the same position, so the first
                // button stores optionFirst.
                if (id == R.id.r_first_option) {
                    PTTModePreference.setFirstOption(pttMode, PTTModePreference.optionFirst);
                } else if (id == R.id.r_second_option) {
                    PTTModePreference.setSecondOption(pttMode, PTTModePreference.optionSecond);
                } else if (id == R.id.r_third_option) {
                    PTTModePreference.setThirdOption(pttMode, PTTModePreference.optionThird);
                }

                break;
        }
    }
}
