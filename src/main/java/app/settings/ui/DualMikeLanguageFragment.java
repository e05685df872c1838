/*
 * Shows the voice-prompt language choices. The third option is shown only on firmware 1.1.0 or
 * later outside mode four. Taps send the chosen number through MainApp.instance.sendLanguage, and
 * the radio buttons are redrawn from the DUAL_MIKE_LANGUAGE preference whenever that key changes.
 */
package app.settings.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.raltevex.R;
import com.raltevex.activity.DualMikeSettingsActivity;
import com.raltevex.mainapp.MainApp;
import com.raltevex.widget.DualMikeSetting;

public class DualMikeLanguageFragment extends BaseSettingFragment {

    public DualMikeSetting languageOptionZero;
    public DualMikeSetting languageOptionOne;
    public DualMikeSetting languageOptionTwo;

    public DualMikeLanguageFragment() {
    }

    public DualMikeLanguageFragment(int i) {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_language,
                container, false);
        this.findDualMikeSetting(view, R.id.languageDescription,
                R.drawable.dual_mike_header_speaker,
                R.string.dual_mike_menu_voice_language_description, false);

        // Outside this case languageOptionTwo stays null, and refreshLanguage and onClick have to
        // allow for that.
        boolean supportsInternational = DualMikeSettingsActivity.isFirmwareAtLeast("1.1.0") &&
                (this.isModeFour() == false);

        this.languageOptionOne = (DualMikeSetting)view.findViewById(R.id.languageOne);
        this.initSetting(this.languageOptionOne, R.drawable.ic_language_one,
                R.string.language_first_choice, false);
        this.languageOptionZero = (DualMikeSetting)view.findViewById(R.id.languageZero);
        this.initSetting(this.languageOptionZero, R.drawable.ic_language_zero,
                R.string.language_default_choice, false);
        // setCheckVisible goes to option two when it is shown, and to option zero otherwise.
        if (supportsInternational) {
            this.languageOptionTwo = (DualMikeSetting)view.findViewById(R.id.languageTwo);
            this.languageOptionTwo.setVisibility(View.VISIBLE);
            this.initSetting(this.languageOptionTwo, R.drawable.ic_language_two,
                    R.string.language_second_choice, false);
            this.languageOptionTwo.setCheckVisible(true);
        } else {
            this.languageOptionZero.setCheckVisible(true);
        }

        this.refreshLanguage();

        return view;
    }

    public final void refreshLanguage() {
        // A missing key reads as 0, so the default-language row is checked first. A stored 2
        // checks nothing when option two is absent.
        int mikeLanguage = this.settings.preferences.getInt("DUAL_MIKE_LANGUAGE", 0);

        ((RadioButton)(this.languageOptionOne.getFirstChild())).setChecked((mikeLanguage == 1));
        ((RadioButton)(this.languageOptionZero.getFirstChild())).setChecked((mikeLanguage == 0));
        if (this.languageOptionTwo != null) {
            ((RadioButton)(this.languageOptionTwo.getFirstChild())).setChecked((mikeLanguage == 2));
        }
    }

    @Override
    public final void onClick(View view) {
        // Taps only send the value; the radio buttons follow later through
        // onSharedPreferenceChanged.
        if (view == this.languageOptionOne) {
            MainApp.instance.sendLanguage(1);
        } else if (view == this.languageOptionZero) {
            MainApp.instance.sendLanguage(0);
        } else if (view == this.languageOptionTwo) {
            // Mode four never sends 2 from this row, even if the row were present.
            if (this.isModeFour() == false) {
                MainApp.instance.sendLanguage(2);
            }
        }
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        if (key.equals("DUAL_MIKE_LANGUAGE")) {
            this.refreshLanguage();
        }
    }
}
