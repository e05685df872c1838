/*
 * Shows the sidetone choice between normal and dual. The choice is stored differently by mode. In
 * modes two and eight a tap writes the boolean preference under SettingsStore.pttDualToggleKey
 * directly. In other modes the value goes out through MainApp.instance.sendSidetone. In both cases
 * the radio buttons are redrawn from preferences when either key changes.
 */
package app.settings.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.raltevex.R;
import com.raltevex.mainapp.MainApp;
import com.raltevex.widget.DualMikeSetting;

import app.bluetooth.SettingsStore;

public class DualMikePttFragment extends BaseSettingFragment {

    public DualMikeSetting pttNormalSetting;
    public DualMikeSetting pttDualSetting;

    public DualMikePttFragment() {
    }

    public DualMikePttFragment(int i) {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ptt,
                container, false);
        this.findDualMikeSetting(view, R.id.pttDescription,
                R.drawable.dual_mike_header_voice_prompt,
                R.string.dual_mike_menu_sidetone_description, false);

        this.pttNormalSetting = (DualMikeSetting)view.findViewById(R.id.pttNormal);
        this.initSetting(this.pttNormalSetting, R.drawable.ic_sidetone_normal,
                            R.string.sidetone_normal, false);
        this.pttDualSetting = (DualMikeSetting)view.findViewById(R.id.pttDual);
        this.initSetting(this.pttDualSetting, R.drawable.ic_sidetone_dual,
                            R.string.sidetone_dual, false);
        // Only the dual row gets setCheckVisible.
        this.pttDualSetting.setCheckVisible(true);

        this.refreshPttMode();
        return view;
    }

    public final void refreshPttMode() {
        // modes two and eight keep the choice in a boolean preference, the others in an int
        int pttMode = this.isModeTwoOrEight() ?
                (this.settings.preferences.getBoolean(SettingsStore.pttDualToggleKey, false) ? 1 : 0) :
                this.settings.preferences.getInt("DUAL_MIKE_PTT_DUAL_TOGGLE", 0);

        ((RadioButton)(this.pttNormalSetting.getFirstChild())).setChecked(pttMode == 0);
        ((RadioButton)(this.pttDualSetting.getFirstChild())).setChecked(pttMode == 1);
    }

    @Override
    public final void onClick(View view) {
        if (this.isModeTwoOrEight()) {
            // Any tapped view other than the dual row stores false, so tapping normal selects
            // normal. For example, tapping dual in mode two stores true, and refreshPttMode then
            // reads 1 and checks the dual row.
            this.settings.preferences.edit().putBoolean(SettingsStore.pttDualToggleKey,
                    (view == this.pttDualSetting)).commit();
        } else {
            if (view == this.pttNormalSetting) {
                // The screen itself waits for a DUAL_MIKE_PTT_DUAL_TOGGLE change before moving the
                // check mark.
                MainApp.instance.sendSidetone(0);
            } else if (view == this.pttDualSetting) {
                MainApp.instance.sendSidetone(1);
            }
        }
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        // Both keys are watched because the screen reads one or the other depending on the mode.
        if (key.equals("DUAL_MIKE_PTT_DUAL_TOGGLE") ||
                key.equals(SettingsStore.pttDualToggleKey)) {
            this.refreshPttMode();
        }
    }
}
