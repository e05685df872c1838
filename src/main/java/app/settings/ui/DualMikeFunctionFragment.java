/*
 * Shows the front-button function choice plus, outside mode four, a reverse-PTT switch and a lock
 * switch. In mode four the choice is read from DUAL_HEADSET_CUSTOM_FUNCTION, and otherwise from
 * DUAL_MIKE_FRONT_FUNCTION. Function taps go to settings.setDualFunction with the mode flag. The
 * reverse-PTT tap sends bytes over the GAIA dual-mike slot, and the lock tap only writes a
 * preference. Every control is redrawn from preferences in onSharedPreferenceChanged rather than
 * from the tap itself.
 */
package app.settings.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.appcompat.widget.SwitchCompat;

import com.raltevex.R;
import com.raltevex.activity.DualMikeSettingsActivity;
import com.raltevex.gaia.GaiaLayer;
import com.raltevex.mainapp.MainApp;
import com.raltevex.widget.DualMikeSetting;

import app.bluetooth.SettingsStore;
import app.common.PreferenceWriter;

public class DualMikeFunctionFragment extends BaseSettingFragment {

    public DualMikeSetting radioFunctionOne;
    public DualMikeSetting radioFunctionThree;
    public DualMikeSetting radioFunctionSix;
    /**
     * Both switch fields stay null in mode four, because onCreateView only creates them outside
     * that mode; every later use checks for null first.
     */
    public DualMikeSetting reversePttSwitch;
    public DualMikeSetting lockSwitch;

    public DualMikeFunctionFragment() {
    }

    public DualMikeFunctionFragment(int i) {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        int descriptionId;
        int labelId;
        View view = inflater.inflate(R.layout.fragment_function,
                container, false);

        descriptionId = R.string.dual_mike_menu_description_0;
        // Mode four replaces the description text, and the rest of the screen follows the same
        // flag.
        if (this.isModeFour()) {
            descriptionId = R.string.dual_headset_menu_custom_function_description;
        }
        this.findDualMikeSetting(view, R.id.frontFunctionDescription,
                R.drawable.dual_mike_header_function, descriptionId, false);

        this.radioFunctionOne = (DualMikeSetting)view.findViewById(R.id.radioFunctionOne);
        this.initSetting(this.radioFunctionOne, R.drawable.ic_one, R.string.first_choice, false);

        this.radioFunctionThree = (DualMikeSetting)view.findViewById(R.id.radioFunctionThree);
        this.initSetting(this.radioFunctionThree, R.drawable.ic_three, R.string.third_choice,
                false);

        // The third option exists only on firmware 1.1.0 or later, or in mode four. Otherwise
        // radioFunctionSix stays null, and refreshFunctionSelection skips it.
        if (DualMikeSettingsActivity.isFirmwareAtLeast("1.1.0") ||
                this.isModeFour()) {
            this.radioFunctionSix = (DualMikeSetting)view.findViewById(R.id.radioFunctionSix);
            labelId = R.string.sixth_choice;
            // The same row gets a different label in mode four but still stands for function 6.
            if (this.isModeFour()) {
                labelId = R.string.action_toggle_stop;
            }
            this.initSetting(this.radioFunctionSix, R.drawable.ic_menu_headset, labelId, false);
            this.radioFunctionSix.setCheckVisible(true);
        }

        // Runs after the optional third row is set up, so its null check reflects this build of
        // the screen.
        this.refreshFunctionSelection();

        if (!this.isModeFour()) {
            this.reversePttSwitch = this.findDualMikeSetting(view, R.id.reversePttSwitch,
                    R.drawable.dual_mike_header_reverse_ptt,
                    R.string.dual_mike_menu_reverse_ptt_description, false);
            this.reversePttSwitch.setVisibility(View.VISIBLE);
            this.reversePttSwitch.addContentView(this.createSwitch(), 0);
            this.reversePttSwitch.setCheckVisible(true);
            this.reversePttSwitch.setOnClickListener(this);
            // Copies the stored reverse-PTT flag into the new switch; a missing key shows it off.
            if (this.reversePttSwitch != null) {
                ((SwitchCompat)(this.reversePttSwitch.getFirstChild())).setChecked(
                        this.settings.preferences.getBoolean("DUAL_MIKE_REVERSE_PTT", false));
            }

            this.lockSwitch = this.findDualMikeSetting(view, R.id.lockSwitch,
                    R.drawable.dual_mike_header_plock,
                    R.string.dual_mike_menu_plock_description, false);
            this.lockSwitch.setVisibility(View.VISIBLE);
            this.lockSwitch.addContentView(this.createSwitch(), 0);
            this.lockSwitch.setCheckVisible(true);
            this.lockSwitch.setOnClickListener(this);
            if (this.lockSwitch != null) {
                ((SwitchCompat)(this.lockSwitch.getFirstChild())).setChecked(
                        this.settings.preferences.getBoolean("DUAL_MIKE_LOCK", false));
            }
        }

        return view;
    }

    public final void refreshFunctionSelection() {
        int functionChoice;
        if (this.isModeFour()) {
            // A missing key reads as 1, so the first option is checked by default. A stored value
            // other than 1, 3 or 6 leaves every row unchecked.
            functionChoice = this.settings.preferences.getInt("DUAL_HEADSET_CUSTOM_FUNCTION", 1);
        } else {
            functionChoice = this.settings.preferences.getInt("DUAL_MIKE_FRONT_FUNCTION", 1);
        }

        ((RadioButton)(this.radioFunctionOne.getFirstChild())).setChecked(functionChoice == 1);
        ((RadioButton)(this.radioFunctionThree.getFirstChild())).setChecked(functionChoice == 3);
        if (this.radioFunctionSix != null) {
            ((RadioButton)this.radioFunctionSix.getFirstChild()).setChecked(functionChoice == 6);
        }
    }

    @Override
    public final void onClick(View view) {
        // This test must come first. When radioFunctionSix is null, a null view would otherwise
        // match it and send 6 instead of 0.
        if (view == null) {
            this.settings.setDualFunction(0, this.isModeFour());
        } else if (view == this.radioFunctionOne) {
            this.settings.setDualFunction(1, this.isModeFour());
        } else if (view == this.radioFunctionThree) {
            this.settings.setDualFunction(3, this.isModeFour());
        } else if (view == this.radioFunctionSix) {
            this.settings.setDualFunction(6, this.isModeFour());
        } else if (view == this.reversePttSwitch) {
            // The device gets the opposite of the current switch state. For example, a checked
            // switch stores false under 3841, sends {0}, and on newer firmware also sends {1, 0,
            // 1, 0} under 3885.
            boolean switchState = ((SwitchCompat)this.reversePttSwitch.getFirstChild()).isChecked();
            MainApp app = MainApp.instance;
            // With no GAIA connection nothing is stored or sent, and the switch keeps its
            // preference-driven state.
            if (app.isGaiaConnected()) {
                GaiaLayer gaiaLayer = app.gaiaLayer;
                gaiaLayer.booleanValues.put(3841, !switchState);
                byte[] value;
                byte[] extendedValue;
                if (!switchState) {
                    value = new byte[] {1};
                    extendedValue = new byte[] {0, 1, 0, 1};
                } else {
                    value = new byte[] {0};
                    extendedValue = new byte[] {1, 0, 1, 0};
                }
                gaiaLayer.dualMikeSlot.send(3841, value);
                // firmware 1.1.0 and later also takes the four-byte form
                if (DualMikeSettingsActivity.isFirmwareAtLeast("1.1.0")) {
                    // The one-byte send under 3841 always goes first; the four-byte send under
                    // 3885 is added only when the firmware check passes.
                    gaiaLayer.dualMikeSlot.send(3885, extendedValue);
                }
            }
        } else if (view == this.lockSwitch) {
            boolean switchState = ((SwitchCompat)this.lockSwitch.getFirstChild()).isChecked();
            // Stores the inverse of the switch state; the switch itself changes only when
            // onSharedPreferenceChanged reacts to this write.
            PreferenceWriter.putBoolean(this.settings.preferences, "DUAL_MIKE_LOCK", !switchState);
        }
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        // Either function key triggers the same refresh, because refreshFunctionSelection chooses
        // which key to read from the current mode.
        if (key.equals("DUAL_MIKE_FRONT_FUNCTION") ||
                key.equals("DUAL_HEADSET_CUSTOM_FUNCTION")) {
            this.refreshFunctionSelection();
        } else if (key.equals("DUAL_MIKE_REVERSE_PTT")) {
            if (this.reversePttSwitch != null) {
                ((SwitchCompat)this.reversePttSwitch.getFirstChild()).setChecked(
                        this.settings.preferences.getBoolean("DUAL_MIKE_REVERSE_PTT", false));
            }
        } else if (key.equals("DUAL_MIKE_LOCK")) {
            if (this.lockSwitch != null) {
                ((SwitchCompat)this.lockSwitch.getFirstChild()).setChecked(
                        this.settings.preferences.getBoolean("DUAL_MIKE_LOCK", false));
            }
        }
    }
}
