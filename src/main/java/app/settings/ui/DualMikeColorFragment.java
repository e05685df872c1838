/*
 * Shows five LED brightness levels and, on firmware 1.0.8 or later, an LED on/off switch. Level
 * taps go out through MainApp.instance.sendLedLevel. A switch tap records a flag in the GAIA layer
 * and sends one byte on the dual-mike slot. onClick never sets the radio buttons or the switch
 * itself. They are redrawn from the stored DUAL_MIKE_COLOR and DUAL_MIKE_LED_STATUS preferences,
 * so the screen shows whatever those keys hold after each change.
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

public class DualMikeColorFragment extends BaseSettingFragment implements
        View.OnClickListener {

    /**
     * refreshColor casts the first child of each level row to RadioButton, so every level row must
     * keep a RadioButton in that position.
     */
    public DualMikeSetting colorOff;
    public DualMikeSetting colorThree;
    public DualMikeSetting colorSix;
    public DualMikeSetting colorTwelve;
    public DualMikeSetting colorFiftyOne;
    /**
     * Stays null unless the firmware is at least 1.0.8; a click on a non-null view then never
     * matches it, and onSharedPreferenceChanged checks for null before touching it.
     */
    public DualMikeSetting ledSwitch;

    public DualMikeColorFragment() {
    }

    public DualMikeColorFragment(int i) {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_color,
                container, false);

        // The description header is found and set up here but not kept in a field, since nothing
        // later reads it.
        this.findDualMikeSetting(view, R.id.colorDescription, R.drawable.dual_mike_header_color,
                                    R.string.dual_mike_menu_led_brightness_description, false);

        this.colorOff = (DualMikeSetting)view.findViewById(R.id.colorOff);
        this.initSetting(this.colorOff, R.drawable.ic_led_level_off, R.string.led_level_off,
                            false);
        this.colorThree = (DualMikeSetting)view.findViewById(R.id.colorMedium);
        this.initSetting(this.colorThree, R.drawable.ic_led_level_three, R.string.led_level_three,
                            false);
        this.colorSix = (DualMikeSetting)view.findViewById(R.id.colorSix);
        this.initSetting(this.colorSix, R.drawable.ic_led_level_six, R.string.led_level_six, false);
        this.colorTwelve = (DualMikeSetting)view.findViewById(R.id.colorLow);
        this.initSetting(this.colorTwelve, R.drawable.ic_led_level_high, R.string.led_level_high,
                            false);
        this.colorFiftyOne = (DualMikeSetting)view.findViewById(R.id.colorHigh);
        this.initSetting(this.colorFiftyOne, R.drawable.ic_led_level_low, R.string.led_level_low,
                            false);
        this.colorFiftyOne.setCheckVisible(true);

        // Runs before the view is returned, so the stored level is checked as soon as the screen
        // appears.
        this.refreshColor();

        if (DualMikeSettingsActivity.isFirmwareAtLeast("1.0.8")) {
            this.ledSwitch = this.findDualMikeSetting(view, R.id.ledSwitch,
                    R.drawable.dual_mike_header_led, R.string.dual_mike_menu_led_description,
                    false);
            this.ledSwitch.setVisibility(View.VISIBLE);
            // The switch goes in at position 0, which the later casts of getFirstChild to
            // SwitchCompat depend on.
            this.ledSwitch.addContentView(this.createSwitch(), 0);
            this.ledSwitch.setOnClickListener(this);
            this.ledSwitch.setCheckVisible(true);
            if (this.ledSwitch != null) {
                ((SwitchCompat)(this.ledSwitch.getFirstChild())).setChecked(
                        this.settings.preferences.getBoolean("DUAL_MIKE_LED_STATUS", false));
            }
        }

        return view;
    }

    public final void refreshColor() {
        // A missing key reads as 0, so the Off row is checked until a level is stored. Only the
        // values 0, 3, 6, 12 and 51 check a button; a stored 9 would leave all five unchecked.
        int mikeColor = this.settings.preferences.getInt("DUAL_MIKE_COLOR", 0);

        ((RadioButton)(this.colorOff.getFirstChild())).setChecked((mikeColor == 0));
        ((RadioButton)(this.colorThree.getFirstChild())).setChecked((mikeColor == 3));
        ((RadioButton)(this.colorSix.getFirstChild())).setChecked((mikeColor == 6));
        ((RadioButton)(this.colorTwelve.getFirstChild())).setChecked((mikeColor == 12));
        ((RadioButton)(this.colorFiftyOne.getFirstChild())).setChecked((mikeColor == 51));
    }

    @Override
    public final void onClick(View view) {
        // Each level goes out through sendLedLevel with the same number shown in refreshColor, so
        // both places must change together.
        if (view == this.colorOff) {
            MainApp.instance.sendLedLevel(0);
        } else if (view == this.colorThree) {
            MainApp.instance.sendLedLevel(3);
        } else if (view == this.colorSix) {
            MainApp.instance.sendLedLevel(6);
        } else if (view == this.colorTwelve) {
            MainApp.instance.sendLedLevel(12);
        } else if (view == this.colorFiftyOne) {
            MainApp.instance.sendLedLevel(51);
        } else if (view == this.ledSwitch) {
            // The value sent is the opposite of the switch's current checked state. Checked (true)
            // gives ledStatus 0, and unchecked gives 1.
            boolean switchState = ((SwitchCompat)this.ledSwitch.getFirstChild()).isChecked();
            MainApp app = MainApp.instance;
            int ledStatus = !switchState ? 1 : 0;
            // Without a GAIA connection the tap sends nothing, and the switch goes on showing the
            // stored preference.
            if (app.isGaiaConnected()) {
                // send the toggled LED state to the device
                GaiaLayer gaiaLayer = app.gaiaLayer;
                // Records the new state under 3859 as a boolean, then sends the same value as a
                // single byte, 0 or 1, under the same number.
                gaiaLayer.booleanValues.put(3859, ledStatus != 0);
                byte[] value = {(byte)ledStatus};
                gaiaLayer.dualMikeSlot.send(3859, value);
            }
        }
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        // Only the two keys this screen displays are handled; changes to any other key are
        // ignored.
        if (key.equals("DUAL_MIKE_COLOR")) {
            this.refreshColor();
        } else if (key.equals("DUAL_MIKE_LED_STATUS")) {
            if (this.ledSwitch != null) {
                ((SwitchCompat)this.ledSwitch.getFirstChild()).setChecked(
                        this.settings.preferences.getBoolean("DUAL_MIKE_LED_STATUS", false));
            }
        }
    }
}
