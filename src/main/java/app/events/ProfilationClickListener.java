/*
 * Handles the buttons of the profilation steps. Action 0 runs the next action for the activity's
 * currentStep, and only while nextEnabled is set; any other action skips the current permission.
 * The next action may open app settings, send the SMS code, confirm the phone number, send the
 * profile and avatar, or walk the permission requests by asking the activity which code comes
 * next. Grants and refusals come back through the activity's onPermissionResult, which this class
 * also calls directly when a request is skipped or already granted.
 */
package app.events;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;

import app.messaging.EventBus;
import app.common.PreferenceWriter;
import app.dialogs.PhoneNumberDialogFragment;
import imaging.BitmapLoader;
import app.scheduling.Constants;

import com.raltevex.activity.ProfilationActivity;
import com.raltevex.mainapp.MainApp;

import org.json.JSONObject;

public final class ProfilationClickListener implements View.OnClickListener {

    public final int action;
    public final ProfilationActivity activity;

    public ProfilationClickListener(ProfilationActivity activity, int action)
    {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v)
    {
        ProfilationActivity pa = activity;

        switch(action)
        {
            case 0:
                if(pa.nextEnabled)
                    switch(pa.currentStep)
                    {
                        // Opens the system details screen for this app, where permissions can be
                        // changed by hand; a missing settings activity is ignored.
                        case 9:
                            Intent i = new Intent();
                            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i.setData(Uri.fromParts("package", pa.getPackageName(), null));

                            try
                            {
                                pa.startActivity(i);
                            }
                            catch(ActivityNotFoundException e) { }
                            break;
                        case 7:
                            // An empty code sends nothing. A code that does not parse as an int,
                            // such as one with letters or one too large, is dropped silently.
                            if(pa.smsCode.length() > 0)
                            {
                                try
                                {
                                    int codeNumber = Integer.parseInt(pa.smsCode);

                                    // Send the entered code on
                                    EventBus.getInstance().send(50912, codeNumber, 0, null);
                                }
                                catch(Exception e) { }
                            }
                            break;
                        case 5:
                            // Ask the user to confirm the entered number
                            if(pa.formattedPhone.length() > 0)
                            {
                                // The dialog receives the formatted number through its arguments
                                // under the key number.
                                String number = pa.formattedPhone;

                                PhoneNumberDialogFragment dlg = new PhoneNumberDialogFragment();
                                Bundle args = new Bundle();
                                args.putString("number", number);
                                dlg.setArguments(args);
                                dlg.show(pa.getSupportFragmentManager(), "confirm_number_dialog");
                            }
                            break;
                        case 8:
                            // profileSent is set only after the profile message is handed to the
                            // bus; a JSON error skips both.
                            JSONObject json = new JSONObject();
                            try
                            {
                                json.put("nick", Constants.sanitize(20, pa.nickname));
                                json.put("lang", pa.country);
                                json.put("type", pa.pttType);
                                json.put("headset", pa.headsetLanguage);

                                // Email and promo come from stored preferences, not from the
                                // activity's fields. Email is added only when non-empty, and promo
                                // only when true.
                                String email = pa.prefs.preferences.getString("prof_email", null);
                                if(email != null && email.length() > 0)
                                {
                                    email = Constants.sanitize(-1, email);
                                    json.put("email", email);
                                }

                                if(pa.prefs.preferences.getBoolean("prof_promotional", false)) json.put("promo", 1);

                                EventBus.getInstance().send(201, 0, 0, json.toString());
                                pa.profileSent = true;
                            }
                            catch(Exception e) { }

                            // A null avatarPath sends no icon message. An empty one sends an empty
                            // icon, and any other path is loaded and encoded. A failure while
                            // loading or encoding skips only the icon message.
                            if(pa.avatarPath != null)
                            {
                                try
                                {
                                    String icon;
                                    if(pa.avatarPath.length() > 0)
                                        icon = BitmapLoader.encodeBitmap(BitmapLoader.loadBitmap(pa, pa.avatarPath));
                                    else
                                        icon = "";

                                    json = new JSONObject();
                                    json.put("icon", icon);

                                    EventBus.getInstance().send(5505, 0, 0, json.toString());
                                }
                                catch(Exception e) { }
                            }
                            break;
                        case 2:
                            pa.regulationAccepted = true;

                            // When profilation started at step 2, accepting the regulation only
                            // sends device info. Otherwise the flow moves to step 3 if any
                            // permission is still requestable. If none is, it finishes when the
                            // required permissions are held, or else shows step 9 so the user can
                            // grant them in settings.
                            if(pa.initialStep == 2)
                                MainApp.instance.sendDeviceInfo(true);
                            else
                            {
                                final int nextRequest = pa.getNextPermissionRequest();
                                if(nextRequest > 0)
                                    pa.showStep(3);
                                else
                                {
                                    if(pa.hasRequiredPermissions())
                                        pa.finishProfilation();
                                    else
                                        pa.showStep(9);
                                }
                            }
                            break;
                        case 3:
                            // Asks for the next permission the activity reports, and its result
                            // arrives in onPermissionResult under the same code. When nothing is
                            // left, the profilation finishes.
                            final int permission = pa.getNextPermissionRequest();
                            if(permission > 0)
                            {
                                // Post request dynamically depending on which permission we're dealing with
                                switch(permission)
                                {
                                    case 20:
                                        pa.requestPermission(permission, Manifest.permission.RECORD_AUDIO);
                                        break;
                                    case 22:
                                        pa.requestPermission(permission, Manifest.permission.READ_PHONE_STATE);
                                        break;
                                    case 21:
                                        pa.requestPermission(permission, Manifest.permission.ACCESS_FINE_LOCATION);
                                        break;
                                    case 23:
                                        pa.requestPermission(permission, Manifest.permission.READ_CONTACTS);
                                        break;
                                    case 26:
                                        // Set before asking, so getNextPermissionRequest no longer
                                        // offers Bluetooth, whatever the answer.
                                        pa.bluetoothAskSession = true;

                                        // If bluetooth permissions are granted already, bypass this step
                                        if(pa.hasPermission(Manifest.permission.BLUETOOTH_CONNECT) && pa.hasPermission(Manifest.permission.BLUETOOTH_SCAN))
                                            pa.onPermissionResult(permission, true);
                                        else
                                        {
                                            // Request bluetooth permissions together
                                            PreferenceWriter.putBoolean(pa.prefs.preferences, Manifest.permission.BLUETOOTH_CONNECT, true);
                                            // Only BLUETOOTH_CONNECT is flagged as asked, which is
                                            // the one getNextPermissionRequest checks. Both
                                            // permissions go in one request under code 26, and the
                                            // base activity reads only the first result.
                                            ActivityCompat.requestPermissions(pa, new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, permission);
                                        }
                                        break;
                                    default:
                                        pa.finishProfilation();
                                        break;
                                }
                            }
                            else
                                pa.finishProfilation();
                            break;
                        default:
                            // Steps without a case above advance by one, but only below 8; for
                            // example, step 4 goes to 5.
                            if(pa.currentStep < 8) pa.showStep(pa.currentStep + 1);
                    }
                break;
            default:
                // The skip path acts only on step 3, where the pending permission is reported as
                // refused. Skipping Bluetooth also marks it as offered for the session, so it is
                // not asked again. When nothing is pending, the code passed is 0.
                final int permission = pa.getNextPermissionRequest();
                if(pa.currentStep == 3)
                {
                    if(permission == 26) pa.bluetoothAskSession = true;
                    pa.onPermissionResult(permission, false);
                }
        }
    }
}
