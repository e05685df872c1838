/*
 * Lazily created singleton that caches the Vibrator and AudioManager services from
 * MainApp.instance. It gives a 360 ms vibration on PTT key down or key up, but only when a
 * vibrator was obtained, the ringer is not silent and the matching preference is on; both
 * preferences default to false.
 */
package app.bluetooth;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import com.raltevex.mainapp.MainApp;

public final class VibratorHelper {
    public static VibratorHelper instance;

    public Vibrator vibrator;
    public AudioManager audioManager;
    public boolean hasVibrator;

    public static VibratorHelper getInstance() {
        if (instance == null) {
            Context context = MainApp.instance;
            // This local shadows the static field, which is assigned only after setup finishes.
            VibratorHelper instance = new VibratorHelper();

            instance.hasVibrator = false;
            instance.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

            // audioManager is fetched only when a vibrator exists, so isRingerOn depends on
            // hasVibrator being checked first, as both key methods do.
            if (instance.vibrator != null) {
                instance.hasVibrator = true;
                instance.audioManager = (AudioManager) MainApp.instance.getSystemService(Context.AUDIO_SERVICE);
            }

            VibratorHelper.instance = instance;
        }

        return instance;
    }

    public final boolean isRingerOn() {
        // Both vibrate and normal ringer modes are above silent, so each of them counts as on.
        return audioManager.getRingerMode() > AudioManager.RINGER_MODE_SILENT;
    }

    public final void vibrateOnKeyDown() {
        if (hasVibrator && isRingerOn()) {
            SettingsStore store = MainApp.instance.settings;
            if (store.preferences.getBoolean(SettingsStore.vibrateOnKeyDownKey, false)) {
                vibrator.vibrate(360L);
            }
        }
    }

    public final void vibrateOnKeyUp() {
        if (hasVibrator && isRingerOn()) {
            SettingsStore store = MainApp.instance.settings;
            if (store.preferences.getBoolean(SettingsStore.vibrateOnKeyUpKey, false)) {
                vibrator.vibrate(360L);
            }
        }
    }

}
