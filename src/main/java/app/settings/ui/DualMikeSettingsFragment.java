/*
 * Builds the dual-microphone settings screen (roger beep, eight-band EQ, echo, loopback,
 * handsfree, and CB, phone and noise-reduction gain rows) and keeps it in step with shared
 * preferences in both directions. onCreateView creates each row and its control, then fills it
 * through the load methods, which read preference values and convert them to switch, radio or
 * slider positions. Sliders come from createValueSlider with their row as tag, so
 * onStopTrackingTouch can find the row, convert the position back to a device value, record it in
 * a GaiaLayer value map and send it over an accessory slot. Switches and radio rows go through
 * onClick instead, and onSharedPreferenceChanged reloads only the group whose key changed.
 * Optional rows stay null unless their mode and firmware conditions held at creation, so code that
 * touches them checks for null or for mode four first.
 */
package app.settings.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;

import connection.AccessorySlot;
import app.preference.MikeLevelSeekBar;
import app.scheduling.Constants;

import com.raltevex.R;
import com.raltevex.activity.DualMikeSettingsActivity;
import com.raltevex.gaia.GaiaLayer;
import com.raltevex.mainapp.MainApp;
import com.raltevex.widget.DualMikeSetting;

import java.util.HashMap;

public class DualMikeSettingsFragment extends BaseSettingFragment implements SeekBar.OnSeekBarChangeListener {
    /**
     * In mode four none of these roger fields is assigned, because onCreateView skips that whole
     * block.
     */
    public DualMikeSetting rogerOff, rogerLow, rogerHigh, rogerVolume;
    /**
     * Index i holds the row for character i of the eight-character DUAL_MIKE_EQ_SETTINGS string,
     * both when loading and when sending.
     */
    public final DualMikeSetting[] eqBands = new DualMikeSetting[8];
    public DualMikeSetting eqSwitch;
    public DualMikeSetting echoSwitch, echoFirst, echoSecond;
    public DualMikeSetting gainCb, gainPhone, noiseReduction;
    public DualMikeSetting loopbackSwitch, loopbackGain;
    public static final int DEFAULT_INDEX;
    public DualMikeSetting handsfreeSwitch;

    static {
        DEFAULT_INDEX = 0;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public DualMikeSettingsFragment() {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_dual_mike_settings, container, false);
        // Mode four hides the whole operation group and shows only the general gain rows, so the
        // roger, EQ, echo, loopback and handsfree fields stay null.
        if (!isModeFour()) {
            findDualMikeSetting(root, R.id.dual_mike_roger_beep, R.drawable.ic_voice_command_outline_24dp, R.string.dual_mike_roger_beep, true);
            rogerOff = root.findViewById(R.id.ckb_dual_mike_off);
            initSetting(rogerOff, R.drawable.ic_bell_off_multiple_secondary_24dp, R.string.dual_mike_disable, true);
            rogerLow = root.findViewById(R.id.ckb_dual_mike_low);
            initSetting(rogerLow, R.drawable.ic_bell_multiple_secondary_24dp, R.string.dual_mike_low, true);
            rogerHigh = root.findViewById(R.id.ckb_dual_mike_high);
            initSetting(rogerHigh, R.drawable.ic_bell_ring_multiple_secondary_24dp, R.string.dual_mike_high, true);
            rogerVolume = root.findViewById(R.id.dual_mike_roger_beep_volume);
            rogerVolume.setHeader(R.drawable.ic_volume_high_secondary_24dp, R.string.dual_mike_roger_beep_volume, 0);
            // The roger volume slider runs from 0 to 2, one below the stored volume of 1 to 3 (see
            // loadRogerBeepSettings).
            rogerVolume.addContentView(createValueSlider(2, rogerVolume), 200);
            rogerVolume.setVisibility(View.VISIBLE);
            rogerVolume.setCheckVisible(true);
            loadRogerBeepSettings();

            // Clicks on the EQ row reach onClick, which sends the opposite of the switch's current
            // state.
            eqSwitch = findDualMikeSetting(root, R.id.dual_mike_eq_switch, R.drawable.ic_equalizer_24dp, R.string.dual_mike_eq, true);
            eqSwitch.addContentView(createSwitch(), 0);
            eqSwitch.setOnClickListener(this);

            eqBands[0] = root.findViewById(R.id.eq_band_1);
            setupSetting(eqBands[0], R.drawable.ic_equalizer_band_1_secondary_24dp, R.string.dual_mike_eq_band_1, false);
            eqBands[1] = root.findViewById(R.id.eq_band_2);
            setupSetting(eqBands[1], R.drawable.ic_equalizer_band_2_secondary_24dp, R.string.dual_mike_eq_band_2, false);
            eqBands[2] = root.findViewById(R.id.eq_band_3);
            setupSetting(eqBands[2], R.drawable.ic_equalizer_band_2_secondary_24dp, R.string.dual_mike_eq_band_3, false);
            eqBands[3] = root.findViewById(R.id.eq_band_4);
            setupSetting(eqBands[3], R.drawable.ic_equalizer_band_3_secondary_24dp, R.string.dual_mike_eq_band_4, false);
            eqBands[4] = root.findViewById(R.id.eq_band_5);
            setupSetting(eqBands[4], R.drawable.ic_equalizer_band_3_secondary_24dp, R.string.dual_mike_eq_band_5, false);
            eqBands[5] = root.findViewById(R.id.eq_band_6);
            setupSetting(eqBands[5], R.drawable.ic_equalizer_band_4_secondary_24dp, R.string.dual_mike_eq_band_6, false);
            eqBands[6] = root.findViewById(R.id.eq_band_7);
            setupSetting(eqBands[6], R.drawable.ic_equalizer_band_4_secondary_24dp, R.string.dual_mike_eq_band_7, false);
            eqBands[7] = root.findViewById(R.id.eq_band_8);
            setupSetting(eqBands[7], R.drawable.ic_equalizer_band_5_secondary_24dp, R.string.dual_mike_eq_band_8, true);
            // Runs only after all eight band rows are assigned, because the loop reads every
            // eqBands entry.
            loadEqSettings();

            echoSwitch = findDualMikeSetting(root, R.id.dual_mike_echo_switch, R.drawable.ic_voice_echo_24dp, R.string.dual_mike_echo, true);
            echoSwitch.addContentView(createSwitch(), 0);
            echoSwitch.setOnClickListener(this);
            echoFirst = root.findViewById(R.id.dual_mike_echo_1);
            echoFirst.setHeader(R.drawable.ic_progress_wrench_secondary_24dp, R.string.dual_mike_echo_setting_1, 0);
            // The first echo slider runs from 0 to 15, one hex digit. The second stops at 9.
            echoFirst.addContentView(createValueSlider(15, echoFirst), 200);
            echoFirst.setVisibility(View.VISIBLE);
            echoSecond = root.findViewById(R.id.dual_mike_echo_2);
            echoSecond.setHeader(R.drawable.ic_progress_wrench_alt_secondary_24dp, R.string.dual_mike_echo_setting_2, 0);
            echoSecond.addContentView(createValueSlider(9, echoSecond), 200);
            echoSecond.setVisibility(View.VISIBLE);
            echoSecond.setCheckVisible(true);
            // Called once both echo sliders exist, since it sets both progresses.
            loadEchoSettings();

            // Loopback rows exist only in mode six while GAIA is not ready. Otherwise both fields
            // stay null and loadLoopbackSettings skips them.
            if(DualMikeSettingsActivity.isModeSix() && !MainApp.instance.isGaiaReady()) {
                loopbackSwitch = findDualMikeSetting(root, R.id.dual_mike_loopback, R.drawable.ic_headset_secondary_24dp, R.string.dual_mike_loopback, true);
                loopbackSwitch.setVisibility(View.VISIBLE);
                loopbackSwitch.subtitleView.setText(R.string.dual_mike_loopback_msg);
                loopbackSwitch.subtitleView.setVisibility(View.VISIBLE);
                loopbackSwitch.addContentView(createSwitch(), 0);
                loopbackSwitch.setOnClickListener(this);

                loopbackGain = root.findViewById(R.id.ckb_dual_mike_loopback_gain);
                loopbackGain.setVisibility(View.VISIBLE);
                loopbackGain.setHeader(R.drawable.ic_gates_24dp, R.string.dual_mike_loopback_gain, 0);
                // Loopback gain runs from 0 to 14, and the slider position is sent unchanged.
                loopbackGain.addContentView(createValueSlider(14, loopbackGain), 200);
                loopbackGain.setCheckVisible(true);
                loadLoopbackSettings();
            }

            // The two branches together match isFeatureAvailable(), so outside mode four
            // handsfreeSwitch is non-null exactly when that method returned true during view
            // creation. Firmware 1.1.4 or later uses one layout row with a note. The older
            // condition uses a different row and icon.
            if (DualMikeSettingsActivity.isFirmwareAtLeast("1.1.4")) {
                handsfreeSwitch = root.findViewById(R.id.ckb_dual_mike_handsfree);
                handsfreeSwitch.setHeader(R.drawable.ic_speaker_multiple_secondary_24dp, R.string.dual_mike_handsfree, 0);
                handsfreeSwitch.subtitleView.setText(R.string.handsfree_note);
                handsfreeSwitch.subtitleView.setVisibility(View.VISIBLE);
                handsfreeSwitch.setCheckVisible(true);
            } else if(DualMikeSettingsActivity.isFirmwareAtLeast("1.1.1") && !MainApp.instance.isGaiaReady() && DualMikeSettingsActivity.isModeSix()) {
                handsfreeSwitch = root.findViewById(R.id.ckb_new_dual_mike_handsfree);
                handsfreeSwitch.setHeader(R.drawable.ic_speaker_multiple_alt_secondary_24dp, R.string.dual_mike_handsfree, 0);
            }

            // Shared setup for whichever handsfree row was chosen. It is skipped when neither
            // condition held.
            if(handsfreeSwitch != null) {
                handsfreeSwitch.setVisibility(View.VISIBLE);
                handsfreeSwitch.addContentView(createSwitch(), 0);
                handsfreeSwitch.setOnClickListener(this);
            }

            // The initial switch state comes from the preference. Later updates arrive through
            // onSharedPreferenceChanged.
            if(handsfreeSwitch != null) {
                ((SwitchCompat)handsfreeSwitch.getFirstChild()).setChecked(settings.preferences.getBoolean("DUAL_MIKE_HANDSFREE", false));
            }

            final ViewTreeObserver vto = root.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new DbScaleLayoutListener(this));
        } else {
            ((ViewGroup) root.findViewById(R.id.dual_mike_operation)).setVisibility(View.GONE);
        }
        // The general header is set up in every mode, unlike the operation block above.
        findDualMikeSetting(root, R.id.dual_mike_general, R.drawable.ic_progress_wrench_24dp, R.string.dual_mike_general, false);
        // The CB gain row exists under the same mode-six, GAIA-not-ready condition as loopback,
        // and never in mode four. Otherwise gainCb stays null.
        if(DualMikeSettingsActivity.isModeSix() && !MainApp.instance.isGaiaReady() && !isModeFour()) {
            gainCb = root.findViewById(R.id.ckb_dual_mike_gain_cb);
            gainCb.setHeader(R.drawable.ic_microphone_cb_secondary_24dp, R.string.dual_mike_gain_cb, 0);
            gainCb.addContentView(createValueSlider(5, gainCb), 200);
            gainCb.setVisibility(View.VISIBLE);
        }
        gainPhone = root.findViewById(R.id.ckb_dual_mike_gain_phone);
        gainPhone.setHeader(R.drawable.ic_microphone_multiple_secondary_24dp, R.string.dual_mike_gain_phone, 0);
        // Phone gain slider maximum is 4 in mode four and 5 otherwise. loadGainSettings and
        // onStopTrackingTouch reverse positions against the same maximum.
        gainPhone.addContentView(createValueSlider(isModeFour() ? 4 : 5, gainPhone), 200);
        if (!isModeFour()) {
            noiseReduction = root.findViewById(R.id.dual_mike_noise_reduction);
            noiseReduction.setHeader(R.drawable.ic_microphone_noise_off_secondary_24dp, R.string.dual_mike_noise_reduction, 0);
            noiseReduction.addContentView(createValueSlider(4, noiseReduction), 200);
        }
        // Loaded last because it touches gainPhone, the optional gainCb and noiseReduction, and
        // the handsfree preference.
        loadGainSettings();

        return root;
    }

    /**
     * Must run while the fragment is attached, because getActivity() supplies the context. The tag
     * must be the owning DualMikeSetting, since onStopTrackingTouch casts it back to pick the
     * command.
     */
    public final MikeLevelSeekBar createValueSlider(int max, Object tag) {
        Context ctx = getActivity();
        MikeLevelSeekBar slider = new MikeLevelSeekBar(ctx);
        // A Handler created with no arguments binds to the calling thread's looper, here the UI
        // thread that builds the view.
        slider.handler = new Handler();
        // The slider handles its own touch and change events. The fragment is attached separately
        // as slider.listener.
        slider.setOnTouchListener(slider);
        slider.setOnSeekBarChangeListener(slider);
        int paddingVer = Constants.dpToPx(10);
        int paddingHor = Constants.dpToPx(16);

        LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.layout_slider_value, null);
        // Measured with UNSPECIFIED specs so the label layout has a size before any popup is
        // shown.
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        slider.labelView = v.findViewById(R.id.slider_value);

        // -2 is WRAP_CONTENT for both dimensions, and false makes the popup non-focusable so it
        // does not take input from the slider.
        slider.popup = new PopupWindow(v, -2, -2, false);
        slider.popup.setElevation(10);
        slider.listener = this;
        slider.settings = this;
        slider.setMax(max);
        slider.setTag(tag);
        slider.setPadding(paddingHor, paddingVer, paddingHor, paddingVer);
        return slider;
    }

    /**
     * Used for the eight EQ bands. Each gets a 0 to 15 slider, and only the call with last set to
     * true (band 8) turns on the row's check.
     */
    public final void setupSetting(DualMikeSetting band, int icon, int title, boolean last) {
        band.setHeader(icon, title, 0);
        if(last) {
            band.setCheckVisible(true);
        }
        band.addContentView(createValueSlider(15, band), 200);
    }

    @Override
    public final void onResume() {
        super.onResume();
        MainApp apk = MainApp.instance;
        // Only with GAIA connected, the device in mode 6 and slot 1 connected is command 3868
        // sent, with no payload, each time the fragment resumes.
        if(apk.isGaiaConnected()) {
            GaiaLayer gaia = apk.gaiaLayer;
            if(gaia.deviceMode == 6 && gaia.isSlotConnected(1)) {
                gaia.dualMikeSlot.send(3868, null);
            }
        }
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Each preference key reloads only its own group, so the UI follows values stored
        // elsewhere. Mode four has no roger, EQ or echo rows to reload.
        if(key.equals("DUAL_MIKE_ROGER_BEEP") || key.equals("DUAL_MIKE_ROGER_BEEP_VOLUME")) {
            if(!isModeFour()) loadRogerBeepSettings();
        } else if(key.equals("DUAL_MIKE_EQ_SETTINGS") || key.equals("DUAL_MIKE_EQ_ON")) {
            if(!isModeFour()) loadEqSettings();
        } else if(key.equals("DUAL_MIKE_GAIN_CB") || key.equals("DUAL_MIKE_GAIN_PHONE") || key.equals("DUAL_MIKE_NOISE_REDUCTION")) {
            // Gain keys reload in every mode, because loadGainSettings null-checks the rows that
            // mode four lacks.
            loadGainSettings();
        } else if(key.equals("DUAL_MIKE_ECHO") || key.equals("DUAL_MIKE_ECHO_SETTINGS")) {
            if(!isModeFour()) loadEchoSettings();
        } else if(key.equals("DUAL_MIKE_LOOPBACK") || key.equals("DUAL_MIKE_LOOPBACK_GAIN")) {
            // No mode-four check is needed here, since both loopback fields are null-checked in
            // loadLoopbackSettings.
            loadLoopbackSettings();
        } else if(key.equals("DUAL_MIKE_HANDSFREE")) {
            // The handsfree preference also decides whether noise reduction is shown, so the gain
            // group is reloaded before the switch is updated.
            loadGainSettings();
            if(handsfreeSwitch != null) {
                ((SwitchCompat)handsfreeSwitch.getFirstChild()).setChecked(settings.preferences.getBoolean("DUAL_MIKE_HANDSFREE", false));
            }
        }
    }

    @Override
    public final void onClick(View v) {
        // The radio rows send modes 0, 1 and 2. These match the values loadRogerBeepSettings
        // compares against DUAL_MIKE_ROGER_BEEP.
        if(v == rogerOff) {
            MainApp.instance.sendRogerBeep(0);
        } else if(v == rogerLow) {
            MainApp.instance.sendRogerBeep(1);
        } else if(v == rogerHigh) {
            MainApp.instance.sendRogerBeep(2);
        } else if(v == echoSwitch) {
            // The new value is the opposite of the switch's current checked state: checked sends
            // 0, unchecked sends 1. This method does not set the switch itself; loadEchoSettings
            // resets it when the echo preference changes.
            boolean on = ((SwitchCompat)echoSwitch.getFirstChild()).isChecked();
            MainApp apk = MainApp.instance;
            int value = !on ? 1 : 0;
            if(apk.isGaiaConnected()) {
                GaiaLayer gaia = apk.gaiaLayer;
                // The intended value is recorded in booleanValues under the same command number
                // before the one-byte payload goes out on the dual mike slot.
                gaia.booleanValues.put(3879, value != 0);
                byte[] data = {(byte) value};
                gaia.dualMikeSlot.send(3879, data);
            }
        } else if(v == loopbackSwitch) {
            boolean on = ((SwitchCompat)loopbackSwitch.getFirstChild()).isChecked();
            MainApp apk = MainApp.instance;
            int value = !on ? 1 : 0;
            if(apk.isGaiaConnected()) {
                GaiaLayer gaia = apk.gaiaLayer;
                // Loopback is sent only when the connected device reports mode 6, in addition to
                // GAIA being connected.
                if(gaia.deviceMode == 6) {
                    gaia.booleanValues.put(3871, value != 0);
                    byte[] data = {(byte) value};
                    gaia.dualMikeSlot.send(3871, data);
                }
            }
        } else if(v == handsfreeSwitch) {
            boolean on = ((SwitchCompat)handsfreeSwitch.getFirstChild()).isChecked();
            MainApp apk = MainApp.instance;
            int value = !on ? 1 : 0;
            if(apk.isGaiaConnected()) {
                GaiaLayer gaia = apk.gaiaLayer;
                // Handsfree is sent only when isFeatureAvailable() holds at click time, on top of
                // GAIA being connected.
                if(isFeatureAvailable()) {
                    gaia.booleanValues.put(3917, value != 0);
                    byte[] data = {(byte) value};
                    gaia.dualMikeSlot.send(3917, data);
                }
            }
        }
        else if(v == eqSwitch) {
            // Same inverse-of-current-state pattern as the echo switch. loadEqSettings resets the
            // EQ switch when DUAL_MIKE_EQ_ON changes.
            boolean on = ((SwitchCompat)eqSwitch.getFirstChild()).isChecked();
            MainApp apk = MainApp.instance;
            int value = !on ? 1 : 0;
            if(apk.isGaiaConnected()) {
                GaiaLayer gaia = apk.gaiaLayer;
                gaia.booleanValues.put(3875, value != 0);
                byte[] data = {(byte) value};
                gaia.dualMikeSlot.send(3875, data);
            }
        }
    }

    public final void loadEqSettings() {
        ((SwitchCompat)eqSwitch.getFirstChild()).setChecked(settings.preferences.getBoolean("DUAL_MIKE_EQ_ON", false));
        // Each band reads its own character, so the stored string must have at least eight
        // characters, or charAt throws.
        for(int i = 0; i < eqBands.length; i++) {
            SeekBar bar = (SeekBar) eqBands[i].getFirstChild();
            char digit = settings.preferences.getString("DUAL_MIKE_EQ_SETTINGS", "00000000").charAt(i);
            // hex digit of the band -> slider position
            int position;
            // Digits 0 to 7 map to positions 8 to 15, and 9 to F map to 1 to 7. Any other
            // character, including 8 and lowercase letters, falls to position 0. This matches
            // reading the digit as a signed 4-bit number plus 8. For example, C gives 4, and the
            // default "00000000" puts every band at 8.
            if(digit == '9') {
                position = 1;
            } else {
                switch(digit) {
                    case '0':
                        position = 8;
                        break;
                    case '1':
                        position = 9;
                        break;
                    case '2':
                        position = 10;
                        break;
                    case '3':
                        position = 11;
                        break;
                    case '4':
                        position = 12;
                        break;
                    case '5':
                        position = 13;
                        break;
                    case '6':
                        position = 14;
                        break;
                    case '7':
                        position = 15;
                        break;
                    case 'A':
                        position = 2;
                        break;
                    case 'B':
                        position = 3;
                        break;
                    case 'C':
                        position = 4;
                        break;
                    case 'D':
                        position = 5;
                        break;
                    case 'E':
                        position = 6;
                        break;
                    case 'F':
                        position = 7;
                        break;
                    default:
                        position = 0;
                        break;
                }
            }
            // onStopTrackingTouch reverses this table, so positions round-trip: position 4 gives
            // back C, and position 8 falls through to the default 0.
            bar.setProgress(position);
        }
    }

    public final void loadGainSettings() {
        if(gainCb != null) {
            ((SeekBar)gainCb.getFirstChild()).setProgress(5 - settings.preferences.getInt("DUAL_MIKE_GAIN_CB", 2));
        }
        ((SeekBar)gainPhone.getFirstChild()).setProgress((isModeFour() ? 4 : 5) - settings.preferences.getInt("DUAL_MIKE_GAIN_PHONE", isModeFour() ? 2 : 3));

        // True outside mode four whenever the handsfree feature is unavailable, the handsfree
        // preference is on, or firmware is 1.1.4 or later. Because isFeatureAvailable() is already
        // true for 1.1.4 or later, the preference matters only for the older 1.1.1 mode-six case.
        boolean handsfreeAvailable = !isModeFour() &&
                (!isFeatureAvailable() || settings.preferences.getBoolean("DUAL_MIKE_HANDSFREE", false)
                || DualMikeSettingsActivity.isFirmwareAtLeast("1.1.4"));
        if(noiseReduction != null) {
            ((SeekBar)noiseReduction.getFirstChild()).setProgress(5 - settings.preferences.getInt("DUAL_MIKE_NOISE_REDUCTION", 2));
            // Noise reduction is shown only when handsfreeAvailable holds, and the row check moves
            // to gainPhone when it is hidden.
            noiseReduction.setVisibility(handsfreeAvailable ? View.VISIBLE : View.GONE);
            noiseReduction.setCheckVisible(handsfreeAvailable);
        }
        gainPhone.setCheckVisible(!handsfreeAvailable);
    }

    public final void loadEchoSettings() {
        ((SwitchCompat)echoSwitch.getFirstChild()).setChecked(settings.preferences.getBoolean("DUAL_MIKE_ECHO", false));
        ((SeekBar)echoFirst.getFirstChild()).setProgress(Integer.parseInt(settings.preferences.getString("DUAL_MIKE_ECHO_SETTINGS", "0000").substring(3, 4), 16));
        ((SeekBar)echoSecond.getFirstChild()).setProgress(Integer.parseInt(settings.preferences.getString("DUAL_MIKE_ECHO_SETTINGS", "0000").substring(2, 3), 16));
    }

    public final void loadLoopbackSettings() {
        if(loopbackSwitch != null) {
            ((SwitchCompat)loopbackSwitch.getFirstChild()).setChecked(settings.preferences.getBoolean("DUAL_MIKE_LOOPBACK", false));
        }
        if(loopbackGain != null) {
            ((SeekBar)loopbackGain.getFirstChild()).setProgress(settings.preferences.getInt("DUAL_MIKE_LOOPBACK_GAIN", 7));
        }
    }

    public final void loadRogerBeepSettings() {
        // The mode is compared against 0, 1 and 2 only. Any other stored value leaves all three
        // radio buttons unchecked.
        int mode = settings.preferences.getInt("DUAL_MIKE_ROGER_BEEP", 0);
        ((RadioButton)rogerOff.getFirstChild()).setChecked(mode == 0);
        ((RadioButton)rogerLow.getFirstChild()).setChecked(mode == 1);
        ((RadioButton)rogerHigh.getFirstChild()).setChecked(mode == 2);

        ((SeekBar)rogerVolume.getFirstChild()).setProgress(settings.preferences.getInt("DUAL_MIKE_ROGER_BEEP_VOLUME", 2) - 1);
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int i, boolean b) { }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) { }

    /**
     * Slider values are sent only when the drag ends, which is why the other two listener methods
     * are empty.
     */
    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        int band = -1;
        // The tag set in createValueSlider identifies which row's slider was released.
        DualMikeSetting setting = (DualMikeSetting) seekBar.getTag();
        int value = seekBar.getProgress();
        // Finds the EQ band index by identity. It stays -1 for every non-EQ slider, which sends
        // control to the row checks below.
        for(int j = 0; j < eqBands.length; j++) {
            if( eqBands[j] == setting) {
                band = j;
                break;
            }
        }
        if(band != -1) {
            MainApp apk = MainApp.instance;
            // slider position -> hex digit of the band
            char digit = '0';
            // Position 8 has no case, so digit keeps its initial '0', matching loadEqSettings'
            // mapping of '0' to position 8.
            switch(value) {
                case 0:
                    digit = '8';
                    break;
                case 1:
                    digit = '9';
                    break;
                case 2:
                    digit = 'A';
                    break;
                case 3:
                    digit = 'B';
                    break;
                case 4:
                    digit = 'C';
                    break;
                case 5:
                    digit = 'D';
                    break;
                case 6:
                    digit = 'E';
                    break;
                case 7:
                    digit = 'F';
                    break;
                case 9:
                    digit = '1';
                    break;
                case 10:
                    digit = '2';
                    break;
                case 11:
                    digit = '3';
                    break;
                case 12:
                    digit = '4';
                    break;
                case 13:
                    digit = '5';
                    break;
                case 14:
                    digit = '6';
                    break;
                case 15:
                    digit = '7';
                    break;
            }

            if(apk.isGaiaConnected()) {
                GaiaLayer gaia = apk.gaiaLayer;
                // Only this band's character is replaced in the stored string. The other seven are
                // copied as they are, and the whole eight-digit string is sent as bytes under both
                // 3877 and 3909.
                char[] chars = gaia.settings.preferences.getString("DUAL_MIKE_EQ_SETTINGS", "00000000").toCharArray();
                chars[band] = digit;
                String eq = String.valueOf(chars);
                gaia.stringValues.put(3877, eq);
                byte[] data = Constants.hexToBytes(eq);
                AccessorySlot sender = gaia.dualMikeSlot;
                sender.send(3877, data);
                sender.send(3909, data);
            }
        } else if(setting == rogerVolume) {
            MainApp apk = MainApp.instance;
            // Slider position 0 to 2 becomes volume 1 to 3, undoing the minus one in
            // loadRogerBeepSettings.
            int volume = value + 1;
            if(apk.isGaiaConnected()) {
                GaiaLayer gaia = apk.gaiaLayer;
                gaia.intSettingValues.put(3893, volume);
                byte[] data = {(byte) volume};
                gaia.dualMikeSlot.send(3893, data);
            }
        } else if(setting == gainCb) {
            MainApp apk = MainApp.instance;
            // Reverses the slider back to a level. Position 3 gives level 2.
            int level = 5 - value;
            if(apk.isGaiaConnected()) {
                GaiaLayer gaia = apk.gaiaLayer;
                gaia.intSettingValues.put(3915, level);
                byte[] data = {(byte) level};
                gaia.dualMikeSlot.send(3915, data);
            }
        } else if(setting == gainPhone) {
            MainApp apk = MainApp.instance;
            int level = (isModeFour() ? 4 : 5) - value;
            // Without GAIA connected, the code continues only if gaiaLayer exists and slot 4 is
            // connected. Otherwise nothing is sent.
            if(!apk.isGaiaConnected()) {
                GaiaLayer gaia = apk.gaiaLayer;
                if(gaia == null || !gaia.isSlotConnected(4)) {
                    return;
                }
            }
            GaiaLayer gaia = apk.gaiaLayer;
            // Slot 1 takes priority and gets a one-byte level on the dual mike slot. Only when
            // slot 1 is absent and slot 4 is connected does the headset path run.
            boolean slotOne = gaia.isSlotConnected(1);
            HashMap intValues = gaia.intSettingValues;
            if(slotOne) {
                intValues.put(3895, level);
                byte[] data = {(byte) level};
                gaia.dualMikeSlot.send(3895, data);
            } else if(gaia.isSlotConnected(4)) {
                intValues.put(3867, level);
                // Picks one of five fixed four-byte payloads by level. Levels 4 to 1 each have
                // their own payload, and any other level, including 0 and 5, uses the last one.
                byte[] data = level == 4 ? new byte[]{-128, -57, -128, -57}
                        : level == 3 ? new byte[]{-128, -56, -128, -56}
                        : level == 2 ? new byte[]{-128, -55, -128, -55}
                        : level == 1 ? new byte[]{-128, -54, -128, -54} : new byte[]{-128, -53, -128, -53};
                gaia.dualHeadsetSlot.send(3867, data);
            }
        } else if(setting == noiseReduction) {
            MainApp apk = MainApp.instance;
            // The 0 to 4 slider yields levels 5 down to 1, and the same byte is sent under both
            // 3891 and 3913.
            int level = 5 - value;
            if(apk.isGaiaConnected()) {
                GaiaLayer gaia = apk.gaiaLayer;
                gaia.intSettingValues.put(3891, level);
                byte[] data = {(byte) level};
                AccessorySlot sender = gaia.dualMikeSlot;
                sender.send(3891, data);
                sender.send(3913, data);
            }
        } else if(setting == echoFirst) {
            MainApp apk = MainApp.instance;
            if(apk.isGaiaConnected()) {
                GaiaLayer gaia = apk.gaiaLayer;
                char[] chars = gaia.settings.preferences.getString("DUAL_MIKE_ECHO_SETTINGS", "0000").toCharArray();
                // Character.forDigit writes a lowercase hex digit into the fourth character. For
                // example, stored "0053" with position 10 becomes "005a", and the first two
                // characters carry over from preferences.
                chars[3] = Character.forDigit(value, 16);
                String echo = String.valueOf(chars);
                gaia.stringValues.put(3881, echo);
                byte[] data = Constants.hexToBytes(echo);
                AccessorySlot sender = gaia.dualMikeSlot;
                sender.send(3881, data);
                sender.send(3911, data);
            }
        } else if(setting == echoSecond) {
            MainApp apk = MainApp.instance;
            if(apk.isGaiaConnected()) {
                GaiaLayer gaia = apk.gaiaLayer;
                char[] chars = gaia.settings.preferences.getString("DUAL_MIKE_ECHO_SETTINGS", "0000").toCharArray();
                // Same as the first echo slider but writes the third character. Both send the
                // whole four-character string under 3881 and 3911.
                chars[2] = Character.forDigit(value, 16);
                String echo = String.valueOf(chars);
                gaia.stringValues.put(3881, echo);
                byte[] data = Constants.hexToBytes(echo);
                AccessorySlot sender = gaia.dualMikeSlot;
                sender.send(3881, data);
                sender.send(3911, data);
            }
        } else if(setting == loopbackGain) {
            MainApp apk = MainApp.instance;
            if(apk.isGaiaConnected()) {
                GaiaLayer gaia = apk.gaiaLayer;
                // Loopback gain goes out as the raw slider position, 0 to 14, with no offset or
                // reversal.
                gaia.intSettingValues.put(3869, value);
                byte[] data = {(byte) value};
                gaia.dualMikeSlot.send(3869, data);
            }
        }
    }

    /**
     * && binds tighter than ||, so this is firmware 1.1.4 or later, or firmware 1.1.1 or later in
     * mode six while GAIA is not ready. It is the same test onCreateView uses to choose a
     * handsfree row.
     */
    public static boolean isFeatureAvailable() {
        return DualMikeSettingsActivity.isFirmwareAtLeast("1.1.4") ||
                DualMikeSettingsActivity.isFirmwareAtLeast("1.1.1") && !MainApp.instance.isGaiaReady() && DualMikeSettingsActivity.isModeSix();
    }
}
