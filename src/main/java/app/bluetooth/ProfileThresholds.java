/*
 * Singleton that returns low, mid and high integer thresholds for the current profile code. Each
 * threshold is read from SharedPreferences under a key specific to that profile. Profile 100, the
 * starting value, uses the default key set, while 101 and 102 use two alternative sets. Any other
 * code returns the built-in defaults. getInstance never assigns prefs, so prefs must be set before
 * a getter runs with profile 100, 101 or 102.
 */
package app.bluetooth;

import app.sync.BluetoothButtonReceiver;

import android.content.SharedPreferences;

import com.raltevex.mainapp.MainApp;

public final class ProfileThresholds {
    public static ProfileThresholds instance;

    public SharedPreferences prefs;
    public MainApp app;
    public BluetoothButtonReceiver profileReceiver;
    public int profile;

    /**
     * All nine keys are resolved from string resources when the class loads, so MainApp.instance
     * must already exist by then.
     */
    public static final String lowKeyProfile1 = MainApp.instance.getString(2131886169);
    public static final String lowKeyProfile2 = MainApp.instance.getString(2131886168);
    public static final String lowKeyDefault = MainApp.instance.getString(2131886171);
    public static final String midKeyProfile1 = MainApp.instance.getString(2131886175);
    public static final String midKeyProfile2 = MainApp.instance.getString(2131886174);
    public static final String midKeyDefault = MainApp.instance.getString(2131886177);
    public static final String highKeyProfile1 = MainApp.instance.getString(2131886150);
    public static final String highKeyProfile2 = MainApp.instance.getString(2131886149);
    public static final String highKeyDefault = MainApp.instance.getString(2131886152);

    /**
     * Created on first call. The new object is handed to the BluetoothButtonReceiver constructor
     * before it is stored in instance.
     */
    public static ProfileThresholds getInstance() {
        if (instance == null) {
            ProfileThresholds thresholds = new ProfileThresholds();
            thresholds.profile = 100;
            thresholds.profileReceiver = new BluetoothButtonReceiver(thresholds, 6);
            instance = thresholds;
        }
        return instance;
    }

    /**
     * Example: with profile 101 and nothing stored under lowKeyProfile1, this returns 53; with
     * profile 7, it returns 53 without reading prefs.
     */
    public final int getThresholdLow() {
        switch (profile) {
            case 100:
                return prefs.getInt(lowKeyDefault, 53);
            case 101:
                return prefs.getInt(lowKeyProfile1, 53);
            case 102:
                return prefs.getInt(lowKeyProfile2, 53);
            default:
               return 53;
        }
    }

    /**
     * Same profile dispatch as getThresholdLow, with 75 as the fallback for a missing key or an
     * unknown profile.
     */
    public final int getThresholdMid() {
        switch (profile) {
            case 100:
                return prefs.getInt(midKeyDefault, 75);
            case 101:
                return prefs.getInt(midKeyProfile1, 75);
            case 102:
                return prefs.getInt(midKeyProfile2, 75);
            default:
               return 75;
        }
    }

    /**
     * Falls back to 75, the same default as getThresholdMid, so high and mid are equal until one
     * of them is stored.
     */
    public final int getThresholdHigh() {
        switch (profile) {
            case 100:
                return prefs.getInt(highKeyDefault, 75);
            case 101:
                return prefs.getInt(highKeyProfile1, 75);
            case 102:
                return prefs.getInt(highKeyProfile2, 75);
            default:
               return 75;
        }
    }
}
