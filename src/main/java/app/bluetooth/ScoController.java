/*
 * Decides when the Bluetooth SCO voice channel opens and closes. The inputs are a connected
 * headset or A2DP device, music playback, the call controller's state and the dual-mode setting.
 * onPlaybackChanged creates a RefreshTimer with 5000 ms the first time it runs, then calls
 * startSco when routing is wanted. onTick, this controller's timer listener, watches playback and
 * starts, stops or restarts SCO on changes or when the system reports SCO off. startSco and
 * stopSco keep scoActive, headsetProfile and connectedDevice in step with the AudioManager calls
 * they make.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import app.call.CallState;
import com.raltevex.mainapp.MainApp;
import app.events.EventRouter;
import app.messaging.EventBus;
import app.scheduling.CountdownListener;
import app.scheduling.RefreshTimer;
import app.sync.BluetoothButtonReceiver;

import java.util.Iterator;

/**
 * Bluetooth SCO audio routing.
 * <p>
 * Opens and closes the Bluetooth SCO audio channel as music playback and call state change.
 *
 */
public final class ScoController implements CountdownListener {

    public final SettingsStore settings;

    public final AudioManager audioManager;

    public BluetoothAdapter adapter;

    public boolean a2dpConnected;

    public final boolean scoSupported;

    /**
     * Created only when null in onPlaybackChanged, so later playback changes reuse the first
     * timer.
     */
    public RefreshTimer retryTimer;

    public final BluetoothButtonReceiver bluetoothReceiver;

    public BluetoothHeadset headsetProfile;

    public BluetoothDevice connectedDevice;

    /**
     * Last music-playing state seen; onTick acts on playback only when the current state differs
     * from this.
     */
    public boolean musicWasActive;

    public boolean scoActive = false;

    public boolean headsetConnected = false;

    public boolean scoPending;

    public boolean headsetEnabled;

    public CallState callState;

    public int scoAudioState = 0;

    public ScoController() {
        super();
        this.bluetoothReceiver = new BluetoothButtonReceiver(this, 3);
        EventRouter router = new EventRouter(this, 12);
        // MainApp.instance must exist before getInstance first builds the controller, because
        // settings and the audio service are read from it here.
        MainApp app = MainApp.instance;
        this.settings = app.settings;
        this.audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        this.scoSupported = true;
        this.musicWasActive = this.audioManager.isMusicActive();
        EventBus bus = EventBus.getInstance();
        router.register();
        bus.addListener(router);
    }

    /**
     * SCO is wanted when a headset (HFP) or an A2DP device is connected.
     */
    public final boolean isScoRequested() {
        return this.headsetConnected || this.a2dpConnected;
    }

    public final void stopSco(boolean forceStop) {
        boolean shouldStop = forceStop;
        if (this.a2dpConnected) {
            shouldStop = true;
        }

        boolean playing =  this.audioManager.isMusicActive();

        // Closes only an open link, and only if forceStop is set, an A2DP device is connected, or
        // music is silent while CallController state is not 3. For example, stopSco(false) with no
        // A2DP and music playing leaves the link open.
        if (this.scoActive && (  (shouldStop || !playing && CallController.getInstance().state != 3 )  )) {
            this.scoActive = false;
            this.scoPending = false;
            this.callState = null;

            // From API 31 the communication device is cleared too. The settings path starts the
            // older SCO link and communication mode on every API level, so both are always
            // stopped.
            if (Build.VERSION.SDK_INT >= 31) {
                this.audioManager.clearCommunicationDevice();
            }
            this.audioManager.setBluetoothScoOn(false);
            this.audioManager.stopBluetoothSco();
            this.audioManager.setMode(AudioManager.MODE_NORMAL);

            // Both fields are cleared even when stopping recognition or closing the proxy throws,
            // so a later A2DP startSco sees no proxy.
            if (this.headsetProfile != null && this.connectedDevice != null) {
                try {
                    this.headsetProfile.stopVoiceRecognition(this.connectedDevice);
                    this.adapter.closeProfileProxy(BluetoothProfile.HEADSET, this.headsetProfile);
                }
                catch (Exception ex) {

                }

                this.headsetProfile = null;
                this.connectedDevice = null;
            }

        }
    }

    /**
     * A dual mike has just connected: any SCO link is dropped, so the next talk opens one to the
     * new headset, and the remembered SCO audio state is back to 0 (disconnected).
     */
    public final void reset() {
        stopSco(true);
        this.scoAudioState = 0;
    }

    public final void updateScoState() {
        if (this.isScoRequested()) {
            // Sends 9001 with 2 while SCO is requested; otherwise it sends 3 when the manufacturer
            // name contains samsung, and 0 for every other manufacturer.
            EventBus.getInstance().send(9001, 2, 0, null);
        } else {
            String lower = Build.MANUFACTURER.toLowerCase();
            int state = lower.contains("samsung") ? 3 : 0;

            EventBus.getInstance().send(9001, state, 0, null);
        }
    }

    public final boolean startSco() {
        // Returns false with no side effects when nothing is connected, the adapter is missing or
        // off, or SCO is already active.
        if (!this.isScoRequested() || this.adapter == null || !this.adapter.isEnabled() || this.scoActive) {
            return false;
        }

        // A2DP is checked before the headset, and it opens SCO only while no headset proxy is
        // held; with a proxy, or after an exception, the method returns false.
        if (this.a2dpConnected) {
            if (this.headsetProfile == null) {
                try {
                    if (Build.VERSION.SDK_INT >= 31) {
                        Iterator<AudioDeviceInfo> devices = this.audioManager.getAvailableCommunicationDevices().iterator();
                        AudioDeviceInfo info;

                        // Pick the first Bluetooth SCO device; give up if there is none
                        do {
                            if (!devices.hasNext()) {
                                return false;
                            }
                            info = devices.next();
                        } while (info.getType() != AudioDeviceInfo.TYPE_BLUETOOTH_SCO);

                        this.audioManager.setCommunicationDevice(info);
                    }
                    else {
                        this.audioManager.setBluetoothScoOn(true);
                        this.audioManager.startBluetoothSco();
                    }

                    // scoActive is set before onPlaybackChanged runs, so the startSco call made
                    // there stops at the guard instead of recursing.
                    this.scoActive = true;

                    MainApp appInst = MainApp.instance;

                    getInstance().onPlaybackChanged();

                    boolean notConnected = !appInst.phoneCallActive;
                    // sendAudioState gets true when MainApp reports no active phone call.
                    appInst.sendAudioState(notConnected);

                    return true;
                }
                catch (Exception ex) {
                }
            }
        } else if (this.headsetConnected && this.scoSupported && this.audioManager != null) {
            try {
                // Only the headset path sends 9000 with 8000 and switches to communication mode,
                // which stopSco later returns to normal.
                EventBus.getInstance().send(9000, 8000, 0, null);
                this.audioManager.setBluetoothScoOn(true);
                this.audioManager.startBluetoothSco();
                this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                this.scoActive = true;

                MainApp appInst = MainApp.instance;

                getInstance().onPlaybackChanged();

                boolean notConnected = !appInst.phoneCallActive;
                appInst.sendAudioState(notConnected);
                return true;
            } catch (Exception ex) {
                // If a call throws, scoActive stays false, so the guard does not block a later
                // startSco attempt.
                this.scoActive = false;
            }
        }

        return false;
    }

    @Override
    public final void onTick() {
        // While A2DP is connected, ticks do nothing.
        if (!this.a2dpConnected) {
            boolean playing =  this.audioManager.isMusicActive();

            // When music starts, SCO is opened, or reopened if the system reports it off while
            // scoActive is set. When music stops, SCO is closed unless dual mode or
            // shouldRouteToHeadset keeps it.
            if (this.musicWasActive != playing) {
                this.musicWasActive = playing;

                if (playing) {
                    if (!this.scoActive) {
                        this.startSco();
                    }
                    else {
                        if (this.scoActive && !this.audioManager.isBluetoothScoOn()) {
                            this.stopSco(true);
                            this.startSco();
                        }
                    }
                }
                else if (!this.settings.isDualModeSet() && !this.shouldRouteToHeadset()) {
                    this.stopSco(true);
                }
            }
            else if (this.scoActive && !this.audioManager.isBluetoothScoOn()) {
                // With no playback change, a link the system reports off is closed and opened
                // again.
                this.stopSco(true);
                this.startSco();
            }
        }
    }

    public final boolean shouldRouteToHeadset() {
        // && binds tighter than ||, so scoPending alone is enough; otherwise headsetEnabled and
        // CallController state 1 are both needed.
        return this.scoPending || this.headsetEnabled && CallController.getInstance().state == 1;
    }

    public final void onPlaybackChanged() {
        // SCO audio state 1 (connected) marks SCO active, which also makes the startSco calls
        // below return false.
        if (this.scoAudioState == 1) {
            this.scoActive = true;
        }

        // Routing is wanted during a phone call or while dual mode is on.
        boolean active = MainApp.instance.phoneCallActive || this.settings.isDualModeSet();

        if (this.retryTimer == null) {
            (   this.retryTimer = RefreshTimer.create(this, 5000L ) ).start();
        }

        // Without A2DP, playing music is also a reason to start SCO; with A2DP,
        // shouldRouteToHeadset is checked in its place.
        if (!this.a2dpConnected) {
            if (this.scoSupported && (active || this.musicWasActive)) {
                this.startSco();
            }
        } else if (active || this.shouldRouteToHeadset()) {
            this.startSco();
        }
    }

    public static ScoController instance = null;

    /**
     * An interruption ends the wait early and is swallowed; the interrupt flag is not restored.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException ex) {

        }
    }

    public static ScoController getInstance() {
        // Created on the first call with no locking; the constructor registers the controller with
        // the event bus.
        if (instance == null) {
            instance = new ScoController();
        }
        return instance;
    }
}
