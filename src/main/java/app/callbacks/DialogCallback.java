package app.callbacks;

import android.content.Context;
import android.content.IntentSender;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.events.PermissionActivity;

/**
 * Callback whose use depends on action: 14 checks the location settings for a PermissionActivity,
 * 16 and 17 carry the target of a pending "leave channel" dialog, 20 gives the app's storage root.
 */
public final class DialogCallback implements OnCompleteListener<LocationSettingsResponse> {
    public static final int REQUEST_LOCATION_SETTINGS = 14;

    public final int action;
    public final Object target;
    public Context context;

    public DialogCallback(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    /**
     * The storage form: context is set afterwards.
     */
    public DialogCallback(int action, boolean external) {
        // The external flag is ignored. context stays null until it is set, and getBasePath needs
        // it.
        this.action = action;
        this.target = null;
    }

    /**
     * The app's private files folder, ending with a separator so folder names can be appended.
     */
    public final String getBasePath() {
        // getFilesDir gives a path with no trailing separator, so one is added.
        return context.getFilesDir().getAbsolutePath() + "/";
    }

    @Override
    public final void onComplete(Task<LocationSettingsResponse> task) {
        // This cast holds only for action 14. The targets of the other actions are not
        // PermissionActivity.
        PermissionActivity activity = (PermissionActivity) target;
        // The check is made once per screen, whatever its outcome.
        activity.settingsChecked = true;
        try {
            // This rethrows an ApiException if the check failed. Success means location is already
            // usable and nothing more is done.
            task.getResult(ApiException.class);
        } catch (ApiException e) {
            // Location is off: the system dialog asks the user to turn it on.
            if (e instanceof ResolvableApiException) {
                try {
                    ((ResolvableApiException) e).startResolutionForResult(activity, REQUEST_LOCATION_SETTINGS);
                } catch (IntentSender.SendIntentException ignore) { }
            }
        }
    }
}
