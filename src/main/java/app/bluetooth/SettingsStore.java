/*
 * Holds the app's default SharedPreferences and the preference key names, which are resolved from
 * string resources when the class loads. It answers queries on dual-target ids, dual mode and PTT
 * mode, and writes dual-function and mike-gain values through PreferenceWriter. It also turns
 * settings into outputs: buildSettingsJson gives a JSON string of five 0/1 notification flags, and
 * reportPttMode publishes EventBus codes 7501 and 7500.
 */
package app.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.raltevex.mainapp.MainApp;
import com.raltevex.widget.PTTModePreference;

import org.json.JSONException;
import org.json.JSONObject;

import app.messaging.EventBus;
import app.common.PreferenceWriter;

public final class SettingsStore {
    public final SharedPreferences preferences;

    public static final String pttModeKey = MainApp.instance.getString(2131886547);
    public static final String startTalkKey = MainApp.instance.getString(2131886298);
    public static final String endTalkKey = MainApp.instance.getString(2131886296);
    public static final String connectKey = MainApp.instance.getString(2131886294);
    public static final String disconnectKey = MainApp.instance.getString(2131886295);
    public static final String freeKey = MainApp.instance.getString(2131886297);
    public static final String headsetKey = MainApp.instance.getString(2131886307);
    public static final String vibrateOnEndKey = MainApp.instance.getString(2131886305);
    public static final String vibrateOnStartKey = MainApp.instance.getString(2131886303);
    public static final String vibrateOnKeyDownKey = MainApp.instance.getString(2131886304);
    public static final String vibrateOnKeyUpKey = MainApp.instance.getString(2131886306);
    public static final String lastGroupKey = MainApp.instance.getString(2131886396);
    public static final String locationModeKey = MainApp.instance.getString(2131886316);
    public static final String profileKey = MainApp.instance.getString(2131886356);
    public static final String dualModeKey = MainApp.instance.getString(2131886182);
    public static final String ringerKey = MainApp.instance.getString(2131886554);
    public static final String sensitivityKey = MainApp.instance.getString(2131886245);
    // Screen lock button of the main screen: keeps the screen on while a toolbar screen is shown.
    public static final String KEEP_SCREEN_ON = MainApp.instance.getString(com.raltevex.R.string.EXTRA_PREFERENCE_SCREENLOCK);
    // PTT-Dual and BTT Button keep their sidetone choice here; nothing is sent to the device.
    public static final String pttDualToggleKey = "PTT_DUAL_TOGGLE";

    public SettingsStore(Context context) {
        // Uses the context's default preference file, which is the same file that
        // PreferenceManager-backed settings screens write to.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The id must not be null, because equals is called on it; it matches when it equals either of
     * the two stored strings.
     */
    public final boolean isDualTarget(String id) {
        return id.equals(preferences.getString("last_ptt_dual", "")) ||
                id.equals(preferences.getString("last_dual_target", ""));
    }

    /**
     * Dual mode counts as set only when the stored int is exactly -1; a missing key reads as 0,
     * which gives false.
     */
    public final boolean isDualModeSet() {
        return preferences.getInt(dualModeKey, 0) == -1;
    }

    /**
     * Each of the five flags defaults to true and is written as 1 or 0. When pref is given, its
     * key must be non-null. The flag whose key equals that key is reported as the opposite of its
     * stored value, and the others are reported as stored. Example: pref keyed connectKey, with
     * nothing stored, gives connect 0 and the other four flags 1.
     */
    public final String buildSettingsJson(
            Preference pref) {
        JSONObject object = new JSONObject();

        boolean connect;
        boolean disconnect;
        boolean start;
        boolean end;
        boolean free;

        String freeK = freeKey;
        String endTalkK = endTalkKey;
        String disconnectK = disconnectKey;
        String connectK = connectKey;
        String startTalkK = startTalkKey;
        SharedPreferences prefs = preferences;

        if (pref != null) {

            start = (pref.getKey().equals(startTalkK)) ? !prefs.getBoolean(startTalkK, true) : prefs.getBoolean(startTalkK, true);
            connect = (pref.getKey().equals(connectK)) ? !prefs.getBoolean(connectK, true) : prefs.getBoolean(connectK, true);
            disconnect = (pref.getKey().equals(disconnectK)) ? !prefs.getBoolean(disconnectK, true) : prefs.getBoolean(disconnectK, true);
            end = (pref.getKey().equals(endTalkK)) ? !prefs.getBoolean(endTalkK, true) : prefs.getBoolean(endTalkK, true);
            free = (pref.getKey().equals(freeK)) ? !prefs.getBoolean(freeK, true) : prefs.getBoolean(freeK, true);

        } else {
            connect = prefs.getBoolean(connectK, true);
            start = prefs.getBoolean(startTalkK, true);
            disconnect = prefs.getBoolean(disconnectK, true);
            end = prefs.getBoolean(endTalkK, true);
            free = prefs.getBoolean(freeK, true);
        }

        // A JSONException is swallowed, so the string is still returned, possibly with fewer
        // fields.
        try {
            object.put("connect", connect ? 1 : 0);
            object.put("disconnect", disconnect ? 1 : 0);
            object.put("starttalk", start ? 1 : 0);
            object.put("endtalk", end ? 1 : 0);
            object.put("free", free ? 1 : 0);
        } catch (JSONException e) {
        }

        return object.toString();
    }

    /**
     * True when the selected PTT mode is the third (default) or the second option.
     */
    public final boolean isPttModeSelected() {
        // An unset mode falls back to PTTModePreference.defaultOption before it is compared.
        String profile = preferences.getString(pttModeKey, PTTModePreference.defaultOption);
        String thirdOption = MainApp.instance.getString(2131886616);
        String secondOption = MainApp.instance.getString(2131886612);
        if (!profile.equals(thirdOption)) {

            //noinspection SimplifiableIfStatement
            if (profile.equals(secondOption)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * The func value is stored unchanged, under a headset key when headset is true and under a
     * front-mike key otherwise.
     */
    public final void setDualFunction(int func, boolean headset) {
        SharedPreferences prefs = preferences;

        if (headset) {
            PreferenceWriter.putInt(prefs, "DUAL_HEADSET_CUSTOM_FUNCTION", func);
        } else {
            PreferenceWriter.putInt(prefs, "DUAL_MIKE_FRONT_FUNCTION", func);
        }
    }

    public final void setDualMikeGain(int value) {

        // The gain is stored as given, with no range check.
        PreferenceWriter.putInt(preferences, "DUAL_MIKE_GAIN_PHONE", value);
    }

    /**
     * Sends 7501 when the third or the second PTT option is selected, then 7500 only for the third,
     * so 7500 implies 7501.
     */
    public final void reportPttMode() {

        String profile = preferences.getString(SettingsStore.pttModeKey,
                PTTModePreference.defaultOption);
        String thirdOption = MainApp.instance.getString(2131886616);
        String secondOption = MainApp.instance.getString(2131886612);
        // Example: when the stored mode equals secondOption, ptt is false and mixptt is true, so
        // 7501 carries 1 and 7500 carries 0.
        boolean ptt = profile.equals(thirdOption);

        boolean mixptt = ptt || profile.equals(secondOption);

        // 7501 is always sent before 7500, so a receiver sees the mixed flag before the exclusive
        // one.
        EventBus.getInstance().send(7501, mixptt ? 1 : 0, 0, null);
        EventBus.getInstance().send(7500, ptt ? 1 : 0, 0, null);
    }
}
