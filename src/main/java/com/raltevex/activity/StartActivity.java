/*
 * Runs the start screen: it records a group id from the launch extras, then opens the main screen
 * at once if it was already created, or shows the splash layout and registers on the event bus. On
 * every resume initAppData makes public, private and temporary folders under the storage base
 * path, empties the public one while the new_profilation_once preference is still true, and sends
 * the three paths as JSON with event 801, followed by 8913 unless a permission was refused.
 * Storage permission results also rerun initAppData.
 */
package com.raltevex.activity;

import app.callbacks.DialogCallback;

import app.events.EventRouter;
import app.events.PermissionActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.raltevex.R;
import com.raltevex.mainapp.MainApp;
import com.raltevex.mainapp.NotificationService;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import app.scheduling.Constants;
import app.messaging.EventBus;

public class StartActivity extends PermissionActivity {

	/**
	 * Granted or denied, this request code leads to initAppData.
	 */
	private static final int PERMISSION_READ_STORAGE = 25;

	public String additionalMessage;
	public final EventRouter callbackListener = new EventRouter(this, 3);
	/**
	 * Set when request 223344 returns cancelled; it stops initAppData from sending event 8913.
	 */
	public boolean permissionDenied = false;

	@Override
	@SuppressWarnings("deprecation")
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// hide the action bar
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getSupportActionBar().hide();

		additionalMessage = getIntent().getStringExtra("additional_message");

		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// The id arrives as a string defaulting to "0"; zero leaves pendingGroupId
				// unchanged, and a non-numeric value makes parseInt throw.
				String groupIdText = bundle.getString("group_id", "0");
				int groupId = Integer.parseInt(groupIdText, 10);
				if (groupId != 0)
					MainApp.instance.pendingGroupId = groupId;
			}
		}

		// When the main screen was already created in this process, the splash layout and event
		// registration are skipped and the main screen opens at once.
		if (MainApp.instance.mainScreenCreated)
			openMain();

		else {
			setContentView(R.layout.start_activity);
			((ImageView)findViewById(R.id.start_mid_footer_)).setVisibility(View.VISIBLE);
			EventBus.getInstance().addListener(callbackListener);
		}
	}

	@Override
	public final void onPermissionResult(int permission, boolean result) {
		if (permission == PERMISSION_READ_STORAGE)
			initAppData();
	}

	@Override
	public final void onPermissionDenied(int permission) {
		if (permission == PERMISSION_READ_STORAGE)
			initAppData();
	}

	/**
	 * finish removes the start screen, so back from the main screen does not return here.
	 */
	public final void openMain() {
		ContextCompat.startForegroundService(this, new Intent(this, NotificationService.class));
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

    public final void initAppData() {
        // Used here only for its base path.
        DialogCallback storage = new DialogCallback(20, false);
        storage.context = this;

        File root = new File(storage.getBasePath() + "public/");
        // mkdirs also succeeds silently when the folder already exists, so repeat calls are
        // harmless.
        root.mkdirs();

        root = new File(storage.getBasePath() + "private/");
        root.mkdirs();

        root = new File(storage.getBasePath() + "temporary/");
        root.mkdirs();

        JSONObject folders = new JSONObject();
        try {
            String unique = storage.getBasePath() + "public/";
            // The default of true means the first run empties the public folder; the flag is then
            // set false and committed synchronously.
            if (prefs.preferences.getBoolean("new_profilation_once", true)) {
                // check if unique folder exists and in case
                // it does empty it to start from scratch
                File uniqueFolder = new File(unique);
                if (uniqueFolder.isDirectory())
                    Constants.clearFolder(uniqueFolder, false);

                SharedPreferences.Editor editor = prefs.preferences.edit();
                editor.putBoolean("new_profilation_once", false);
                editor.commit();
            }

            folders.put("public", unique);
            folders.put("private", storage.getBasePath() + "private/");
            folders.put("temporary", storage.getBasePath() + "temporary/");

            // The payload looks like
            // {"public":"<base>public/","private":"<base>private/","temporary":"<base>temporary/"}.
            unique = folders.toString();
            EventBus.getInstance().send(801, 0, 0, unique);
        }
        catch (JSONException e) { e.printStackTrace(); }

        if (!permissionDenied) {
            EventBus.getInstance().send(8913);
        }
    }

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// For this request code, result 101 is ignored, a cancel marks the permission refused and
		// shows a dialog, and other results do nothing.
		if (requestCode == 223344) {
			if (resultCode == 101)
				return;

			else
			if (resultCode == RESULT_CANCELED) {
				permissionDenied = true;
				showGenericDialog(getString(R.string.view_profile_failed), getString(R.string.controller_fragment_accessibility_service_description));
			}
		}
	}

	@Override
	public final void onBackPressed() {
		// Back ends the whole process rather than just this screen.
		System.exit(0);
	}

	@Override
	public final void onPause() {
		// The listener is paused before the base class pauses and resumed before it resumes.
		callbackListener.pause();
		super.onPause();
	}

	@Override
	public final void onResume() {
		callbackListener.resume();
		super.onResume();

        // Runs on every resume, so the folders and event 801 are resent each time the screen
        // returns to the foreground.
        initAppData();
	}
}
