/*
 * Seek-bar handler shared by two preference types, chosen by kind. Kind 0 drives a GpsPreference
 * and stores its value only when the drag ends. Any other kind drives a VolumePreference: its
 * value text is refreshed on every move, and on release the progress is stored in the preference
 * and, for threshold ids, written to the ProfileThresholds preferences of the active profile
 * before other parts of the app are notified.
 */
package app.preference;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.widget.SeekBar;

import app.bluetooth.ProfileThresholds;
import app.messaging.EventBus;

import com.raltevex.mainapp.MainApp;
import com.raltevex.widget.GpsPreference;
import com.raltevex.widget.VolumePreference;

public final class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final int kind;

    public final Preference preference;

    public VolumeSeekListener(Preference preference, int kind) {
        this.kind = kind;
        this.preference = preference;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Kind 0 gives no live feedback; the GPS value changes only on release.
        switch (kind) {
            case 0:
                break;
            default:
                final VolumePreference volumePrefItem = (VolumePreference) preference;

                volumePrefItem.updateValueText();
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (kind) {
            case 0:
                // Whatever progress the bar holds at release is written as is, with no snapping to
                // fixed levels.
                GpsPreference.setValue((GpsPreference) preference, seekBar.getProgress());
                break;
            default:
                final int progress = seekBar.getProgress();

                final VolumePreference volumePrefItem = (VolumePreference) preference;

                volumePrefItem.progress = progress;

                final ProfileThresholds thresholds = ProfileThresholds.getInstance();
                // level is read back from the field that was just set, so it equals the bar's
                // final progress.
                int level = volumePrefItem.progress;
                // id selects which threshold is edited: 1000, 1001 or 1002; null or other
                // codes write nothing.
                Integer thresholdId = volumePrefItem.id;
                if (thresholdId != null) {
                    // Profiles 100, 101 and 102 select the default, first or second key; any other
                    // profile writes nothing, but the notification after the inner switch still
                    // runs.
                    int profile = thresholds.profile;
                    SharedPreferences prefs = thresholds.prefs;
                    switch (thresholdId) {
                        case 1000:
                            switch (profile) {
                                case 100:
                                    // commit writes synchronously on the calling thread, and its
                                    // boolean result is not checked.
                                    prefs.edit().putInt(ProfileThresholds.lowKeyDefault, level).commit();
                                    break;
                                case 101:
                                    prefs.edit().putInt(ProfileThresholds.lowKeyProfile1, level).commit();
                                    break;
                                case 102:
                                    prefs.edit().putInt(ProfileThresholds.lowKeyProfile2, level).commit();
                                    break;
                            }
                            MainApp.instance.sendBatteryLevels();
                            break;
                        // Example: id 1001 with profile 101 and level 7 stores 7 under
                        // midKeyProfile1, then calls sendBatteryLevels.
                        case 1001:
                            switch (profile) {
                                case 100:
                                    prefs.edit().putInt(ProfileThresholds.midKeyDefault, level).commit();
                                    break;
                                case 101:
                                    prefs.edit().putInt(ProfileThresholds.midKeyProfile1, level).commit();
                                    break;
                                case 102:
                                    prefs.edit().putInt(ProfileThresholds.midKeyProfile2, level).commit();
                                    break;
                            }
                            MainApp.instance.sendBatteryLevels();
                            break;
                        case 1002:
                            switch (profile) {
                                case 100:
                                    prefs.edit().putInt(ProfileThresholds.highKeyDefault, level).commit();
                                    break;
                                case 101:
                                    prefs.edit().putInt(ProfileThresholds.highKeyProfile1, level).commit();
                                    break;
                                case 102:
                                    prefs.edit().putInt(ProfileThresholds.highKeyProfile2, level).commit();
                                    break;
                            }
                            // The high threshold is read again through getThresholdHigh instead of
                            // being taken from level, and that value is sent on the event bus with
                            // code 6007 and zero and null extras.
                            final int thresholdHigh = ProfileThresholds.getInstance().getThresholdHigh();
                            EventBus.getInstance().send(6007, thresholdHigh, 0, null);
                            break;
                    }
                }

                break;
        }
    }

    private void onTrackStart(SeekBar seekBar) {
    }

    private void onTrackStop(SeekBar seekBar) {
    }

    private void onTrackProgress(SeekBar seekBar, int progress, boolean fromUser) {
    }
}
