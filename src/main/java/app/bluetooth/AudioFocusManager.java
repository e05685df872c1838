/*
 * Keeps voice-call audio focus in line with the dual-mode setting. getInstance builds the single
 * manager, connects it to the event bus and to default shared-preference changes, and requests
 * transient exclusive focus on the voice-call stream at once if the setting is already on. Later
 * changes to the setting reach onSharedPreferenceChanged, which requests focus when the setting
 * turns on and abandons it when it turns off, unless callFocusHeld is set.
 */
package app.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.raltevex.mainapp.MainApp;
import app.events.EventRouter;
import app.messaging.EventBus;

/**
 * Requests or abandons audio focus according to a shared preference.
 *
 */
public final class AudioFocusManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    public AudioManager audioManager;

    public NoOpFocusListener focusListener;

    public SettingsStore settings;

    /** @return the singleton instance. */
    public static AudioFocusManager getInstance(MainApp app) {
        // The app argument is used only on the first call; later calls return the stored manager
        // and ignore it.
        if (instance == null) {
            AudioFocusManager mgr = new AudioFocusManager();
            mgr.focusListener = new NoOpFocusListener();
            EventRouter router = new EventRouter(mgr, 13);
            mgr.app = app;
            mgr.audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            mgr.settings = new SettingsStore(app);
            EventBus bus = EventBus.getInstance();
            router.register();
            bus.addListener(router);
            PreferenceManager.getDefaultSharedPreferences(app)
                    .registerOnSharedPreferenceChangeListener(mgr);

            // audioManager is null when the system service is unavailable, so every focus call
            // here and in onSharedPreferenceChanged is guarded.
            if (mgr.settings.isDualModeSet() && mgr.audioManager != null) {
                mgr.audioManager.requestAudioFocus(
                        mgr.focusListener, AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
            }
            instance = mgr;
        }
        return instance;
    }

    /** Requests or abandons audio focus when the preference changes. */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Every other key is ignored; the null test comes first so equals is never called on a
        // null key.
        if (key != null && key.equals(SettingsStore.dualModeKey)) {
            if (settings.isDualModeSet()) {
                if (audioManager != null) {
                    audioManager.requestAudioFocus(
                            focusListener, AudioManager.STREAM_VOICE_CALL,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
                }
            } else if (!callFocusHeld) {
                // Reached only when the setting is off and callFocusHeld is false; with
                // callFocusHeld true the focus stays held until a later change.
                if (audioManager != null) {
                    audioManager.abandonAudioFocus(focusListener);
                }
            }
        }
    }

    /** Singleton instance. */
    public static AudioFocusManager instance;

    /** Application context. */
    public MainApp app;

    /**
     * Set while a talk holds the focus, which then is kept even after the preference is turned off.
     */
    public boolean callFocusHeld;
}
