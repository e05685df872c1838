/*
 * Drives the runtime permission flow: it picks which permission to ask next, remembers which ones
 * were already asked, and turns system results into onPermissionResult or onPermissionDenied calls
 * that subclasses override. Asked permissions are stored as boolean preferences keyed by the
 * permission name. requestPermission writes them and isPermissionRequestable reads them, and
 * getNextPermissionRequest uses that to walk audio, phone state, location, contacts and Bluetooth
 * in that order. The battery optimization request chains into the notification permission under
 * code 27.
 */
package app.events;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.bluetooth.SettingsStore;
import app.callbacks.DialogCallback;
import app.common.PreferenceWriter;
import app.dialogs.DialogHost;
import app.dialogs.MessageDialogFragment;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.raltevex.activity.ProfilationActivity;

import org.json.JSONObject;

public abstract class PermissionActivity extends AppCompatActivity implements DialogHost
{
    /**
     * Created in onCreate and read by every permission check, so those checks must not run before
     * onCreate.
     */
    public SettingsStore prefs;
    public boolean settingsChecked;
    public boolean bluetoothEnableAsked;
    /**
     * Set once the Bluetooth step has been offered in this session. It is saved with the instance
     * state, so a recreated activity does not offer the step again.
     */
    public boolean bluetoothAskSession;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        prefs = new SettingsStore(this);

        if(savedInstanceState != null) bluetoothAskSession = savedInstanceState.getBoolean("bluetooth_ask_session");
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array, which the system can deliver when the request is interrupted, is
        // ignored.
        if(grantResults.length > 0)
            switch(requestCode)
            {
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                    // Only the first permission's result counts, so for the paired Bluetooth
                    // request under code 26 only BLUETOOTH_CONNECT decides the outcome.
                    boolean permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if(!permissionGranted)
                    {
                        // A denial for which the system would show no rationale, as after a
                        // permanent refusal, goes only to onPermissionDenied. Other denials and
                        // all grants reach onPermissionResult.
                        if(!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
                        {
                            onPermissionDenied(requestCode);
                            return;
                        }
                    }
                    onPermissionResult(requestCode, permissionGranted);
                    break;
            }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        savedInstanceState.putBoolean("bluetooth_ask_session", bluetoothAskSession);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        
        FragmentManager fragmentManager = this.getFragmentManager();

        MessageDialogFragment prev = (MessageDialogFragment) fragmentManager.findFragmentByTag("genericdialog");
        if(prev != null) prev.dismiss();
    }

    public void onPermissionResult(int requestCode, boolean success) {}

    public void onPermissionDenied(int requestCode) {}

    public final void showGenericDialog(String title, String message)
    {
        final FragmentManager fragmentManager = this.getFragmentManager();
        final MessageDialogFragment prev = (MessageDialogFragment) fragmentManager.findFragmentByTag("genericdialog");
        // Only one generic dialog is kept at a time: any earlier dialog under the same tag is
        // dismissed before the new one is shown.
        if(prev != null) prev.dismiss();

        MessageDialogFragment dlg = MessageDialogFragment.newInstance(title, message);
        dlg.show(this.getFragmentManager(), "genericdialog");
    }

    public final boolean isPermissionRequestable(String permission)
    {
        // A granted permission is never requestable. A permission asked before stays requestable
        // only while the system would still show a rationale. One never asked is requestable,
        // except the Bluetooth permissions below Android 12 (S), where they are not runtime
        // permissions.
        boolean requestable = !hasPermission(permission);
        if(requestable)
        {
            boolean requested = prefs.preferences.getBoolean(permission, false);

            if(requested)
                requestable = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            else
            {
                if(permission.equals(Manifest.permission.BLUETOOTH_CONNECT) || permission.equals(Manifest.permission.BLUETOOTH_SCAN))
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                        requestable = false;
            }
        }
        return(requestable);
    }

    public final boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public final boolean hasRequiredPermissions()
    {
        // Bluetooth is not part of the required set, and coarse location alone satisfies the
        // location check.
        return(hasPermission(Manifest.permission.READ_PHONE_STATE) &&
               hasPermission(Manifest.permission.RECORD_AUDIO) &&
               getLocationPermissionLevel() > 0 &&
               hasPermission(Manifest.permission.READ_CONTACTS));
    }

    public final int getLocationPermissionLevel()
    {
        if(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) return(2);
        if(hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) return(1);
        return(0);
    }

    public final int getNextPermissionRequest()
    {
        // Returns the request code of the first permission still requestable, or 0 when none is.
        // For example, with audio granted and phone state never asked, the checks give false and
        // then true, so the result is 22. Bluetooth is offered only until bluetoothAskSession is
        // set.
        int next = 0;

        if(isPermissionRequestable(Manifest.permission.RECORD_AUDIO))
            next = 20;
        else if(isPermissionRequestable(Manifest.permission.READ_PHONE_STATE))
            next = 22;
        else if(getLocationPermissionLevel() == 0 && isPermissionRequestable(Manifest.permission.ACCESS_FINE_LOCATION))
            next = 21;
        else if(isPermissionRequestable(Manifest.permission.READ_CONTACTS))
            next = 23;
        else if(!bluetoothAskSession && isPermissionRequestable(Manifest.permission.BLUETOOTH_CONNECT))
            next = 26;

        return(next);
    }

    public final void requestBatteryOptimizationExemption()
    {
        @SuppressLint("BatteryLife")
        Intent intent = new Intent();
        String packageName = getPackageName();

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Before Android M, or when the app is already exempt, no settings screen opens and the
        // chain goes straight to the notification permission.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !powerManager.isIgnoringBatteryOptimizations(packageName))
        {
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));

            try
            {
                startActivityForResult(intent, 234);
            }
            catch(ActivityNotFoundException e)
            {
                // No settings screen to handle the request: go on with the notification permission
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermission(27, Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        else
        {
            // Nothing to ask for battery optimization, go on with the notification permission
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermission(27, Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    public final void openProfilationStep(int stepCode, String message, String additionalMessage)
    {
        final Intent i = new Intent(this, ProfilationActivity.class);

        i.putExtra("step", stepCode);
        if(stepCode == 0) i.putExtra("additional_message", additionalMessage);

        if(message != null)
            try
            {
                JSONObject json = new JSONObject(message);

                // For step 7 the message must hold retrytime and waittime, both in seconds, and
                // start_time is moved back by the time already spent. For example, retrytime 60
                // and waittime 45 give a start 15000 ms before now. A waittime of 0 or less starts
                // now.
                if(stepCode == 7)
                {
                    int retryTime = json.getInt("retrytime");
                    int waitTime = json.getInt("waittime");

                    long waitTimestamp;
                    long currentTimestamp = System.currentTimeMillis();

                    if(waitTime > 0)
                        waitTimestamp = currentTimestamp - ((retryTime - waitTime) * 1000);
                    else
                        waitTimestamp = currentTimestamp;

                    i.putExtra("retry_time", retryTime);
                    i.putExtra("start_time", waitTimestamp);
                }
            }
            catch(Exception e) {}

        // Any JSON error is swallowed, so a malformed or incomplete message still opens the step,
        // just without the retry extras.
        this.startActivityForResult(i, 223344);
    }

    public final void requestPermission(int requestCode, String permission)
    {
        // A permission that is already granted calls onPermissionResult with success at once,
        // without asking the system.
        if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            // The asked flag is stored before the request, so isPermissionRequestable can later
            // tell a refused permission from one never asked.
            PreferenceWriter.putBoolean(prefs.preferences, permission, true);
            ActivityCompat.requestPermissions(this, new String[] {permission}, requestCode);
        }
        else
            onPermissionResult(requestCode, true);
    }

    public final void requestLocationSettings()
    {
        // Runs only while settingsChecked is false; the result of the check goes to a
        // DialogCallback built with this activity and code 14.
        if(!settingsChecked)
        {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(LocationRequest.create());

            LocationServices.getSettingsClient(this)
                    .checkLocationSettings(builder.build())
                    .addOnCompleteListener(new DialogCallback(this, 14));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 234 is the battery optimization screen. On Android 13 (TIRAMISU) and later, its
        // return continues with the notification permission request whatever the result code.
        if(requestCode == 234 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermission(27, Manifest.permission.POST_NOTIFICATIONS);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
