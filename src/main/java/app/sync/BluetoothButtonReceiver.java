/*
 * Routes each broadcast to one handler, chosen by the kind fixed at construction, and casts target
 * to the type that handler needs. Kind 3 keeps headset, A2DP, SCO and adapter state in a
 * ScoController. It then rebroadcasts a status with action bt_headset_action, which the default
 * and kind-2 handlers listen for. Kind 4 copies telephony call state into MainApp. Kind 5 maps
 * gaia event bytes and a hardware id to CallController actions.
 */
package app.sync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.raltevex.activity.MainActivity;
import com.raltevex.mainapp.MainApp;

import app.bluetooth.CallController;
import app.bluetooth.HeadsetServiceListener;
import app.bluetooth.ProfileThresholds;
import app.bluetooth.ScoController;
import app.messaging.EventBus;
import app.events.StateListener;
import app.groups.SettingsFragment;
import app.call.CallState;

/*
 * Broadcast receiver shared by several components: kind selects how a
 * broadcast is handled and which type target has.
 */
public final class BluetoothButtonReceiver extends BroadcastReceiver
{
  /**
   * Each broadcast casts this to the type its kind expects: ProfileThresholds for the default,
   * MainActivity for 1, SettingsFragment for 2, ScoController for 3, MainApp for 4 and
   * CallController for 5. A mismatch throws ClassCastException in onReceive.
   */
  public Object target;
  public final int kind;

  public BluetoothButtonReceiver(final Object target, final int kind)
  {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onReceive(final Context context, final Intent intent)
  {
    // Kinds outside 1 to 5, including 0, go to the default branch, and every branch ends in break,
    // so only one handler runs per broadcast.
    switch (kind) {
      default: {
        if (intent.getAction().equals("bt_headset_action")) {
          final ProfileThresholds thresholds = (ProfileThresholds) target;
          // A missing extra reads as 100, the same value case 3 sends when no SCO is requested.
          final int profile = intent.getIntExtra("volume_mode", 100);

          // Work happens only when the mode changes, so repeated status broadcasts carrying the
          // same volume_mode send nothing.
          if (thresholds.profile != profile) {
            thresholds.profile = profile;
            MainApp.instance.sendBatteryLevels();

            // The level is read from the shared ProfileThresholds instance after the new profile
            // has been stored on target.
            final int level = ProfileThresholds.getInstance().getThresholdHigh();
            EventBus.getInstance().send(6007, level, 0, null);
          }
        }
      }
      break;
      // This runs on every broadcast, whatever its action.
      case 1: {
        ((MainActivity) target).updateIndicators();
      }
      break;
      case 2: {
        if (intent.getAction().equals("bt_headset_action")) {
          ((SettingsFragment)target).refreshValues();
        }
      }
      break;
      case 3: {
        final String action = intent.getAction();
        final ScoController sco = ((ScoController)target);

        // Any connection state other than connected clears the flag.
        if (action.equals("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED"))
        {
          final int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);
          sco.headsetConnected = (state == BluetoothProfile.STATE_CONNECTED);
          // updateScoState runs after the flag is set, so it sees the new connection state.
          sco.updateScoState();

          if (sco.headsetConnected) {
            ScoController.sleep(500L);
            sco.onPlaybackChanged();
            sco.settings.getClass();
          }
        }
        else if (action.equals("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED"))
        {
          int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);
          sco.a2dpConnected = (state == BluetoothProfile.STATE_CONNECTED);
          sco.updateScoState();
          if (sco.a2dpConnected) {
            // On A2DP connect, an active SCO link is stopped first, before onDeviceFound and
            // onPlaybackChanged run.
            if (sco.scoActive) {
              sco.stopSco(true);
              ScoController.sleep(250L);
            }
            final MainApp app = MainApp.instance;
            BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");

            // The device is passed on only when gaiaLayer exists.
            if (app.gaiaLayer != null)
              app.gaiaLayer.onDeviceFound(device, true);
            sco.onPlaybackChanged();
            sco.settings.getClass();
          }
        }
        else if (action.equals("android.media.ACTION_SCO_AUDIO_STATE_UPDATED"))
        {
          int state = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", 0);

          // A repeated SCO state leaves through this break, which exits the whole switch, so
          // neither the status broadcast nor the stopSco below is reached.
          if (state == sco.scoAudioState) {
            break;
          }

          sco.scoAudioState = state;
          // With A2DP connected, state 0 stops SCO unless a phone call is active. State 1 instead
          // requests the headset proxy and settles any pending call.
          if (sco.a2dpConnected && state == 0) {
            if (sco.scoActive && !MainApp.instance.phoneCallActive) {
              sco.stopSco(true);
            }
          }
          else if (state == 1) {
            final MainApp app = MainApp.instance;
            app.getClass();
            // BLUETOOTH_CONNECT is a runtime permission only from API 31. Below that the headset
            // proxy is always requested.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(app, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED) {
              // Permission granted
              if (sco.adapter != null) {
                final HeadsetServiceListener listener = new HeadsetServiceListener(sco);
                sco.adapter.getProfileProxy(MainApp.instance, listener, BluetoothProfile.HEADSET);
              }

            }

            // A stored callState is handled once. If scoPending is set, its id is posted as event
            // 300 after a short pause; otherwise SCO is stopped. Both fields are cleared
            // afterwards either way.
            if (sco.callState != null)
            {
              if (sco.scoPending)
              {
                ScoController.sleep(100L);
                final CallState pending = sco.callState;
                EventBus.getInstance().send(300, pending.id, -1, null);
              }
              else {
                sco.stopSco(false);
              }
            }

            sco.scoPending = false;
            sco.callState = null;
          }
        }
        else if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED"))
        {
          // The default of -1 matches no adapter state, so a missing extra leaves both flags as
          // they are.
          final int actualState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
          // When Bluetooth is off both link flags drop so the status sent below shows
          // no device.
          if (actualState == BluetoothAdapter.STATE_OFF) {
            sco.headsetConnected = false;
            sco.a2dpConnected = false;
            sco.updateScoState();
          }
        }

        sco.getClass();
        final Intent statusIntent = new Intent();
        // This status uses the action and volume_mode extra that the default and kind-2 handlers
        // read, so those receivers react to it when registered.
        statusIntent.setAction("bt_headset_action");
        // SCO requested with A2DP connected gives 102, requested without A2DP gives 101, and not
        // requested gives 100. For example, a headset link alone with SCO requested yields 101.
        int volumeMode;
        if (sco.isScoRequested())
          volumeMode = (sco.a2dpConnected ? 102 : 101);
        else
          volumeMode = 100;

        statusIntent.putExtra("volume_mode", volumeMode);
        statusIntent.putExtra("state_a2dp", sco.a2dpConnected);
        MainApp.instance.sendBroadcast(statusIntent);

        // This runs after every action handled here, except the repeated SCO state that broke out
        // early.
        if (!sco.isScoRequested())
        {
          sco.stopSco(true);
        }
      }
      break;
      case 4: {
        // Ringing and off-hook both mark a call active. Idle clears the flag only when it is set,
        // so a false value is never applied twice.
        final String state = intent.getExtras().getString("state");

        final MainApp app = (MainApp) target;
        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING))
          MainApp.setPhoneCallActive(app, true);
        else if  (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
          MainApp.setPhoneCallActive(app, true);
        else if  (state.equals(TelephonyManager.EXTRA_STATE_IDLE))
        {
          if (app.phoneCallActive)
            MainApp.setPhoneCallActive(app, false);
        }
      }
      break;
      case 5: {

        // The byte extra is signed, so codes such as -127 are compared as negatives. A missing
        // extra reads as 0, which matches no branch.
        final byte eventType = intent.getByteExtra("gaia_event_byte", (byte) 0);
        int hardware = intent.getIntExtra("gaia_hardware", 0);

        final CallController controller = (CallController) target;

        if (eventType == -127) {
          controller.onCallEnded();
        }
        else if (eventType == 123) {
          controller.stopPtt(true);
        }
        else if (eventType == -124) {
          // onSettingsNotReady fires at most once. With no listener yet, pendingStart records the event for
          // later.
          if (!controller.wasPending) {
            final StateListener listener = controller.callback;
            if (listener != null) {
              listener.onSettingsNotReady();
              controller.wasPending = true;
            } else {
              controller.pendingStart = true;
            }
          }
        }
        else if (eventType == -71) {
          CallController.handleFunctionKey(controller, false);
        }
        else if (eventType == -125) {
          controller.onCallEnded();
        }
        else if (eventType == 115) {

          if (hardware == 1) {
            // DUAL_MIKE_REVERSE_PTT swaps which codes act for hardware 1. When false, 115 and 114
            // act; when true, 113 and 112 act for any hardware value.
            if (!controller.settings.preferences.getBoolean("DUAL_MIKE_REVERSE_PTT", false)) {
              controller.onCallEnded();
            }
          } else if (hardware == 4) {
            controller.onCallEnded();
          }

        }
        else if (eventType == 116) {

          // Code 116 toggles mute on hardware 1 but calls handleFunctionKey with true on hardware
          // 4. Other hardware values do nothing.
          if (hardware == 1) {
            controller.setMuted(!controller.muted);
          } else if (hardware == 4) {
            CallController.handleFunctionKey(controller, true);
          }

        }
        else if (eventType == 114) {
          // Code 114 is ignored entirely while a phone call is active.
          if (!MainApp.instance.phoneCallActive) {
            if (hardware == 1) {
              if (!controller.settings.preferences.getBoolean("DUAL_MIKE_REVERSE_PTT", false)) {
                controller.stopPtt(true);
              }
            } else if (hardware == 4) {
              controller.stopPtt(true);
            }
          }
        }
        else if (eventType == 113) {
          if (controller.settings.preferences.getBoolean("DUAL_MIKE_REVERSE_PTT", false)) {
            controller.onCallEnded();
          }

        }
        else if (eventType == 112) {

          if (controller.settings.preferences.getBoolean("DUAL_MIKE_REVERSE_PTT", false)) {
            controller.stopPtt(true);
          }

        }
        else if (eventType == -128) {
          controller.stopPtt(true);
        }
        else if (eventType == -126) {
          controller.stopPtt(true);
        }
        else if (eventType == 124) {
          controller.onCallEnded();
        }


      }
      break;
    }
  }
}
