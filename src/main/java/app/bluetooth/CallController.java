package app.bluetooth;

import app.sync.BluetoothButtonReceiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;

import androidx.core.content.ContextCompat;

import com.raltevex.activity.MainActivity;
import com.raltevex.mainapp.MainApp;
import com.raltevex.mainapp.NotificationService;

import app.call.CallState;
import app.common.PreferenceWriter;
import app.events.EventRouter;
import app.events.StateListener;
import app.group.Group;
import app.group.GroupManager;
import app.messaging.EventBus;
import app.scheduling.Constants;

import java.util.ArrayList;

/**
 * Lazily created singleton that holds the call state and fans changes out to panels and to one
 * StateListener.
 */
public final class CallController {
    public static CallController instance;

    public static CallController getInstance() {
        // The first call builds the instance and registers the receiver and router once. Every
        // later call returns that same object.
        if (instance == null) {
            CallController instance = new CallController();

            instance.listeners = new ArrayList<>();
            instance.muted = false;
            instance.pendingStart = false;
            instance.wasPending = false;
            // The receiver and router are created and registered before the instance is published,
            // so they get a reference that is not yet assigned to the static field.
            BluetoothButtonReceiver receiver = new BluetoothButtonReceiver(instance, 5);
            EventRouter router = new EventRouter(instance, 15);
            EventBus bus = EventBus.getInstance();
            router.register();
            bus.addListener(router);
            instance.wasActive = false;
            // Starting idle matches wasActive false, so the first updateState does not start the
            // notification service.
            instance.state = CallController.idle;
            instance.settings = new SettingsStore(MainApp.instance);
            // The button receiver listens only for "gaia_event" broadcasts.
            Constants.registerReceiver(MainApp.instance, receiver, new IntentFilter("gaia_event"));
            CallController.instance = instance;
        }

        return instance;
    }

    public MainActivity activity;

    static final int dialing = 1;
    private static final int idle = 4;

    public int state;
    public double level;

    public ArrayList listeners;
    public int signalLevel;
    public boolean muted;

    public SettingsStore settings;

    public boolean wasActive;
    public StateListener callback;

    public long activeId;
    public long lastId;

    public boolean pendingStart;
    public boolean wasPending;

    /**
     * One object can be both the callback and a panel. A start that was pending is replayed once
     * to a newly registered callback.
     */
    public final void register(Object o) {
        // Register Callback
        if (o instanceof StateListener) {
            this.callback = (StateListener) o;

            // We have a pending command
            if (this.pendingStart) {
                // The pending start is handed to the first callback that registers. wasPending
                // records that it was replayed.
                this.callback.onSettingsNotReady();
                this.pendingStart = false;
                wasPending = true;
            }
        }

        // Register call state listeners
        if (o instanceof CallStateListener) {
            this.listeners.add(o);
            // A listener learns the current state immediately, because updateState notifies every
            // listener.
            this.updateState();
        }
    }

    /**
     * Any dialing is ended before the state is set to idle; once idle, releaseIfDialing would do
     * nothing.
     */
    public final void stop() {
        // Stop any dialing
        releaseIfDialing();
        // Set status
        state = idle;
        // Reset UI states
        GroupManager.getInstance().resetStates();
        // Every stop vibrates, even when the state was already idle.
        VibratorHelper.getInstance().vibrateOnKeyDown();
        updateState();
    }

    /**
     * Returns idle for the active station, dialing for the active group, 5 for a pinned group and
     * 2 otherwise. An activeId of 0 or less is never treated as active.
     */
    public final int getStatus(long id) {
        // This is the active station
        if (activeId > 0 && (activeId == id)) {
            return idle;
        } else if (id == GroupManager.getInstance().activeGroupId) {
            return dialing;
        }
        Group group = GroupManager.getInstance().findGroup(id);
        if (group != null && group.pinned) {
            return 5;
        }
        return 2;
    }

    public final boolean isActive() {
        return state != idle;
    }

    public final void updateState() {
        // Update signal if active
        updateSignal(-1);

        // The notification service is started only when the active flag actually flips, not on
        // every update.
        if (wasActive != isActive()) {

            wasActive = isActive();

            // Notify Service
            Context context = MainApp.instance;
            Intent intent = new Intent(context, NotificationService.class);
            intent.setAction("notification_action");
            // Since Android 8, a service started this way must call startForeground promptly or
            // the system stops it.
            ContextCompat.startForegroundService(context, intent);
        }

        notifyListeners();
    }

    public final void notifyListeners() {
        // Notify call state listeners
        int idx = 0;
        // The size is read again on each pass, so a listener added during notification is also
        // called in that pass.
        while (idx < listeners.size()) {
            CallStateListener listener = (CallStateListener) listeners.get(idx);
            listener.onStateChanged(state, activeId);
            idx++;
        }
    }

    /**
     * Does something only while dialing: PTT mode stops PTT, and any other mode ends the call.
     */
    public final void releaseIfDialing() {
        if (state == dialing) {
            if (this.settings.isPttModeSelected()) {
                stopPtt(false);
            } else {
                onCallEnded();
            }
        }
    }

    public final void unregister(CallStateListener object) {
        if (object instanceof StateListener) {
            this.callback = null;
        }
        // canRemove only checks for null.
        if (PreferenceWriter.canRemove(object)) {
            this.listeners.remove(object);
        }
    }

    /**
     * Grabs transient exclusive voice-call focus. If SCO is not started here, or startSco fails,
     * event 300 is sent straight away; otherwise the pending callState is kept in ScoController.
     */
    public static void startPtt(int param) {

        boolean result = false;
        AudioFocusManager focus = AudioFocusManager.getInstance(MainApp.instance);
        AudioManager audioManager = focus.audioManager;
        if (audioManager != null) {
            // Audio focus is requested on every start and stop, and the result is not checked.
            audioManager.requestAudioFocus(focus.focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        }

        ScoController sco = ScoController.getInstance();
        CallState callState = new CallState(param);

        // SCO isnt running and we want it - ignore other cases
        if (sco.isScoRequested() && !sco.scoActive) {
            // The pending flag and state are set before startSco is called, so an SCO link that
            // connects immediately finds them.
            sco.scoPending = true;
            sco.callState = callState;

            result = sco.startSco();

        } else {
            // Any earlier waiting start is dropped here.
            sco.scoPending = false;
            sco.callState = null;

        }

        if (!result) {
            // Event 300 carries param, and a stop sends 0.
            EventBus.getInstance().send(300, param, -1, null);
        }
    }

    public final void stopPtt(boolean source) {

        // The source argument is ignored; stopping is a start with parameter 0.
        CallController.startPtt(0);
    }

    public final void onCallEnded() {

        SettingsStore store = settings;

        if (!store.isPttModeSelected()) {
            ScoController sco = ScoController.getInstance();

            sco.scoPending = false;
        }

        // Event 301 is sent on every call end, even when not dialing.
        EventBus.getInstance().send(301, 0, 0, null);

        // This method never changes state. stop() calls it before setting idle, so the end buzz
        // still happens there.
        if (state == dialing) {

            if (!store.isPttModeSelected()) {

                VibratorHelper vibrator = VibratorHelper.getInstance();

                if (vibrator.hasVibrator && vibrator.isRingerOn() &&
                        MainApp.instance.settings.preferences.getBoolean(
                                SettingsStore.vibrateOnEndKey, false)) {
                    // A 120 ms buzz for the end of a call, only outside PTT mode and only when the
                    // vibrate-on-end setting is on.
                    vibrator.vibrator.vibrate(120L);
                }
            }
        }
    }

    public final void setMuted(boolean mute) {
        muted = mute;

        // Notify Core
        EventBus.getInstance().send(40112, !mute ? 1 : 0, 1, null);

        int idx = 0;
        while (idx < listeners.size()) {
            CallStateListener listener = (CallStateListener) listeners.get(idx);
            listener.onMuteChanged(mute);
            idx++;
        }
    }

    /**
     * A level of -1 keeps the stored level. Icons: below 0.25 gives 10, below 0.45 gives 11,
     * otherwise 12, and inactive gives 13 with the level reset to 0.
     */
    public final void updateSignal(double level) {
        // -1 is a sentinel, so a real level of -1 can never be stored.
        if (level != -1) {
            this.level = level;
        }

        // Update status
        if (isActive()) {
            // Set signal icon
            double signal = this.level;
            // Examples: 0.1 gives 10, 0.3 gives 11 and 0.6 gives 12.
            if (signal < 0.25) {
                this.signalLevel = 10;
            } else if (this.level < 0.45f) {
                this.signalLevel = 11;
            } else {
                this.signalLevel = 12;
            }

        } else {

            // The level is reset so that a later activation shows 10 until a new level arrives.
            this.level = 0;
            this.signalLevel = 13;

        }

        // Set status
        if (activity != null) {
            // Before an activity is attached, the icon value is only stored.
            this.activity.setSignalIcon(this.signalLevel);
        }
    }

    /**
     * The function code comes from the headset or front-mic preference and defaults to 1 (toggle
     * mute). Codes 3 and 6 go to the callback when one is set; 0, 2, 4, 5 and unknown codes do
     * nothing.
     */
    public static void handleFunctionKey(CallController call, boolean headset) {

        SharedPreferences prefs = call.settings.preferences;
        int action;

        if (headset) {
            // When the preference is missing, the default 1 toggles mute.
            action = prefs.getInt("DUAL_HEADSET_CUSTOM_FUNCTION", 1);
        } else {
            action = prefs.getInt("DUAL_MIKE_FRONT_FUNCTION", 1);
        }

        if (action != 0) {
            if (action == 1) {

                // Toggling mute goes through setMuted, which informs the core and every listener.
                call.setMuted(!call.muted);
            } else if (action == 2) {

            } else if (action == 3) {

                StateListener callback = call.callback;

                if (callback != null) {
                    callback.onSwitchMode();
                }
            } else if (action == 4) {

            } else if (action == 5) {

            } else if (action == 6) {

                StateListener callback = call.callback;

                if (callback != null) {

                    // The callback receives the flag that says which key was pressed.
                    callback.onStateChanged(headset);
                }
            }
        }
    }
}
