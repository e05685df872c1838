/*
 * Runs a step-by-step onboarding screen in which showStep swaps one fragment per step into a
 * single container, sets the main button's look and text, records currentStep and redraws the dot
 * indicator. The step, consent flag, code and channel numbers are written to the saved bundle and
 * read back on recreation. Permission results go on to the next request, to the status screen, or
 * to finishProfilation, which starts the notification service and sends device info. An
 * EventRouter registered on the event bus follows the activity's pause and resume, and on resume
 * it may be handed a pending paging answer from GroupManager. openChannel passes the code to
 * WhatsApp, Telegram or an SMS gateway.
 */
package com.raltevex.activity;

import app.events.EventRouter;
import app.events.PermissionActivity;
import app.events.ProfilationClickListener;
import app.group.GroupManager;
import app.group.PagingInfo;
import app.profile.forms.ConsentFragment;
import app.profile.forms.CodeSentFragment;
import app.profile.forms.EmailFragment;
import app.profile.forms.LayoutFragment;
import app.profile.forms.PermissionFragment;
import app.profile.forms.PhoneNumberFragment;
import app.profile.forms.ProfileEditFragment;
import app.profile.forms.ProfileHost;
import app.profile.forms.SmsCodeFragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.raltevex.R;
import com.raltevex.mainapp.MainApp;
import com.raltevex.mainapp.NotificationService;

import app.messaging.EventBus;
import app.scheduling.Constants;

public class ProfilationActivity extends PermissionActivity implements ProfileHost {

	/**
	 * Step numbers double as indicator positions: updateStepIndicator highlights the dot whose
	 * index equals currentStep.
	 */
	private static final int STEP_COVER = 0;
	private static final int STEP_LOGO = 1;
	private static final int STEP_TERMS = 2;
	private static final int STEP_PERMISSIONS = 3;
	private static final int STEP_EMAIL = 4;
	private static final int STEP_TARGET = 5;
	private static final int STEP_CHOICE = 6;
	private static final int STEP_SMS = 7;
	private static final int STEP_PROFILE = 8;
	private static final int STEP_STATUS = 9;
	/**
	 * STEP_COUNT is 9, so the indicator holds dots for steps 0 to 8 only; STEP_STATUS (9) has no
	 * dot, and the indicator is hidden on that step anyway.
	 */
	private static final int STEP_COUNT = 9;

	/**
	 * Fragment tags passed to replace(); several steps share SCREEN_PROFILATION, while the
	 * permissions screen has its own tag so onPermissionResult can look its fragment up.
	 */
	private static final String SCREEN_PROFILATION = "profilation_screen";
	private static final String SCREEN_PERMISSIONS = "permission_screen";
	private static final String SCREEN_EMAIL = "mail_screen";
	private static final String SCREEN_TARGET = "insert_phone_screen";
	private static final String SCREEN_CHOICE = "validation_choice_screen";
	private static final String SCREEN_SMS = "insert_sms_code_screen";
	private static final String SCREEN_PROFILE = "userprofile_screen";

	/**
	 * Codes compared in onPermissionResult to decide whether a refusal ends on the status screen.
	 */
	private static final int PERMISSION_MICROPHONE = 20;
	private static final int PERMISSION_FINE_LOCATION = 21;
	private static final int PERMISSION_PHONE = 22;
	private static final int PERMISSION_CONTACTS = 23;

	public int initialStep;
	public int currentStep;
	public int pendingStep;
	/**
	 * Mirrors the button background chosen in setNextEnabled; only that method writes it.
	 */
	public boolean nextEnabled;
	public boolean regulationAccepted;

	public TextView titleView, actionView;
	public LinearLayout stepIndicator;

	/**
	 * retryTime and startTime come from the launching intent on every onCreate (defaults 120 and
	 * now), so they are not in the saved bundle; both are handed to SmsCodeFragment.
	 */
	public int retryTime;
	public long startTime;
	/**
	 * The code that openChannel sends through the chosen channel and that CodeSentFragment
	 * receives as an argument.
	 */
	public int codeToSend;
	public String smsCode, formattedPhone;

	public String whatsappNumber, telegramUser, gatewayNumber, nickname, avatarPath;
	public int countryCode, headsetLanguage, pttType, country;

	// cleared on every resume
	public boolean profileSent;

	public static final int DEFAULT_LEVEL = 0;
	/**
	 * Added to the event bus in onCreate; paused in onPause and resumed in onResume, so events
	 * arrive only while the screen is in the foreground.
	 */
	public final EventRouter callbackListener = new EventRouter(this, 2);

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profilation_activity);

		EventBus.getInstance().addListener(callbackListener);

		// Missing extras fall back to a 120 retry time and the current clock as start time.
		retryTime = getIntent().getIntExtra("retry_time", 120);
		startTime = getIntent().getLongExtra("start_time", System.currentTimeMillis());

		// The main button uses listener index 0 and the second text view index 1; showStep and
		// updateStepIndicator change their text, visibility and background per step.
		actionView = (TextView) findViewById(R.id.validate_mid_insert_otp_go_back_);
		actionView.setOnClickListener(new ProfilationClickListener(this, 0));

		titleView = (TextView) findViewById(R.id.validate_mid_insert_otp_going_forwar_);
		titleView.setOnClickListener(new ProfilationClickListener(this, 1));

		stepIndicator = (LinearLayout) findViewById(R.id.validate_mid_fragment_inserting_pr_interactiv_);

		// On a fresh start a step is loaded; on recreation the fragment manager brings back the
		// shown fragment itself, so only the fields and button state are rebuilt here.
		if (savedInstanceState == null) {
			String msg = getIntent().getStringExtra("additional_message");
			if (msg != null && !msg.isEmpty()) {
				showGenericDialog(getString(R.string.fragment_pairing_error_title_pairing), msg);
			}
			// Defaults to STEP_COVER, which showStep always loads even though currentStep is
			// already 0.
			initialStep = getIntent().getIntExtra("step", STEP_COVER);
			showStep(initialStep);
		} else {
			currentStep = savedInstanceState.getInt("step");
			regulationAccepted = savedInstanceState.getBoolean("regulation_accepted");
			codeToSend = savedInstanceState.getInt("code_to_send");
			whatsappNumber = savedInstanceState.getString("whatsapp");
			telegramUser = savedInstanceState.getString("telegram");
			gatewayNumber = savedInstanceState.getString("gateway");
			formattedPhone = savedInstanceState.getString("phone_formatted");

			// Same rule as in showStep: only the cover, logo, permissions and status steps start
			// with the button enabled.
			setNextEnabled(currentStep == STEP_COVER || currentStep == STEP_LOGO ||
					currentStep == STEP_PERMISSIONS || currentStep == STEP_STATUS);

			updateStepIndicator();
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		profileSent = false;
		callbackListener.resume();

		GroupManager groupManager = GroupManager.getInstance();
		PagingInfo pagingInfo = groupManager.paging;
		// A pending answer is consumed only when a group is active or its argument is 8005.
		// Otherwise it stays in the manager for another screen, and the local reference is dropped
		// so nothing is delivered here.
		if (pagingInfo != null && (groupManager.activeGroupId > 0 || pagingInfo.arg == 8005))
			groupManager.paging = null;
		else pagingInfo = null;

		if (pagingInfo != null) {
			// deliver the pending answer to the listener
			callbackListener.onUpdate(pagingInfo.code, pagingInfo.arg, 0, pagingInfo.json);
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
		callbackListener.pause();
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		outState.putInt("step", currentStep);
		outState.putBoolean("regulation_accepted", regulationAccepted);
		outState.putInt("code_to_send", codeToSend);
		outState.putString("whatsapp", whatsappNumber);
		outState.putString("telegram", telegramUser);
		outState.putString("gateway", gatewayNumber);
		outState.putString("phone_formatted", formattedPhone);
		super.onSaveInstanceState(outState);
	}

	@Override
	public final void onStart() {
		super.onStart();
		// When the status screen comes back with the required permissions now held, the flow
		// either asks for the next outstanding permission or finishes.
		if (currentStep == STEP_STATUS && hasRequiredPermissions()) {
			int requestId = getNextPermissionRequest();
			if (requestId > 0) showStep(STEP_PERMISSIONS);
			else finishProfilation();
		}
	}

	@Override
	public final void onPermissionResult(int perm, boolean granted) {
		// A refused microphone, phone, location or contacts permission sends the user to the status
		// screen. The one exception is fine location when some location level is already granted,
		// since coarse location is enough to go on.
		if (!granted)
			switch (perm) {
				case PERMISSION_MICROPHONE:
				case PERMISSION_FINE_LOCATION:
				case PERMISSION_PHONE:
				case PERMISSION_CONTACTS:
					// break leaves the switch only, so a coarse-location holder goes on to the
					// next-request check below.
					if (perm == PERMISSION_FINE_LOCATION && getLocationPermissionLevel() > 0) break;
					showStep(STEP_STATUS);
					return;
			}

		// A positive id means another request is outstanding; the existing PermissionFragment is
		// updated in place instead of reloading the step, and nothing happens if it is not found
		// by tag.
		int requestId = getNextPermissionRequest();
		if (requestId > 0) {
			PermissionFragment frag = (PermissionFragment) getSupportFragmentManager().findFragmentByTag(SCREEN_PERMISSIONS);
			if (frag != null) frag.showPermissionState(requestId);
			return;
		}

		// With no request left, the outcome depends only on whether the required set is held.
		if (hasRequiredPermissions()) finishProfilation();
		else showStep(STEP_STATUS);
	}

	@Override
	public final void onPermissionDenied(int requestId) {
		// A denial takes the same path as a refused result for that code.
		onPermissionResult(requestId, false);
	}

	/**
	 * Leaves the status layout in place, turns the main button into a disabled confirmation button
	 * and hides the second text view; pendingStep keeps the step this happened on.
	 */
	public final void finishProfilation() {
		ContextCompat.startForegroundService(this, new Intent(this, NotificationService.class));
		pendingStep = currentStep;
		MainApp.instance.sendDeviceInfo(regulationAccepted);
		actionView.setText(R.string.fragment_confirmation_screen_button_title);
		titleView.setVisibility(View.GONE);
		setNextEnabled(false);
	}

	public final void setNextEnabled(boolean enabled) {
		nextEnabled = enabled;
		actionView.setBackgroundResource(enabled ?
				R.drawable.validate_mid_layer_list_round_highlighted_button : R.drawable.validate_mid_layer_list_round_disabled_button);
	}

	@Override
	public final void onBackPressed() {
		// Back is ignored on every step except the cover and status screens.
		if (currentStep == STEP_COVER || currentStep == STEP_STATUS) super.onBackPressed();
	}

	public final void showStep(int newStep) {
		// Re-showing the current step is ignored so its fragment is not rebuilt, except for
		// STEP_COVER: currentStep starts at 0, so without the exemption the first
		// showStep(STEP_COVER) would show nothing.
		if (newStep != STEP_COVER && newStep == currentStep) return;

		Fragment frag = null;
		String tag = null;

		switch (newStep) {
			case STEP_COVER:
				frag = LayoutFragment.newInstance(R.layout.fragment_cover);
				tag = SCREEN_PROFILATION;
				break;

			case STEP_LOGO:
				frag = LayoutFragment.newInstance(R.layout.logo_fragment);
				tag = SCREEN_PROFILATION;
				break;

			case STEP_TERMS:
				frag = new ConsentFragment();
				tag = SCREEN_PROFILATION;
				break;

			case STEP_PERMISSIONS:
				// The request id is read when the fragment is built and passed as its
				// "permission_code" argument.
				int requestId = getNextPermissionRequest();
				Bundle bundle = new Bundle();
				bundle.putInt("permission_code", requestId);

				frag = new PermissionFragment();
				frag.setArguments(bundle);
				tag = SCREEN_PERMISSIONS;
				break;

			case STEP_EMAIL:
				frag = new EmailFragment();
				tag = SCREEN_EMAIL;
				break;

			case STEP_TARGET:
				frag = new PhoneNumberFragment();
				tag = SCREEN_TARGET;
				break;

			case STEP_CHOICE:
				// Telegram and SMS-request options are always off; WhatsApp and gateway are
				// offered only when their numbers are non-empty, e.g. whatsappNumber "" gives
				// false.
				boolean enabledWA = (whatsappNumber != null && whatsappNumber.length() > 0);
				boolean enabledTG = false;
				boolean enabledGW = (gatewayNumber != null && gatewayNumber.length() > 0);
				boolean requestSMS = false;

				bundle = new Bundle();
				bundle.putInt("code_to_send", codeToSend);
				bundle.putBoolean("whatsapp", enabledWA);
				bundle.putBoolean("telegram", enabledTG);
				bundle.putBoolean("gateway", enabledGW);
				bundle.putBoolean("request_sms", requestSMS);

				frag = new CodeSentFragment();
				frag.setArguments(bundle);
				tag = SCREEN_CHOICE;
				break;

			case STEP_SMS:
				// Cleared so a code from an earlier visit does not carry into the new screen.
				this.smsCode = null;
				frag = new SmsCodeFragment();
				bundle = new Bundle();
				bundle.putInt("retry_time", this.retryTime);
				bundle.putLong("start_time", this.startTime);
				frag.setArguments(bundle);
				tag = SCREEN_SMS;
				break;

			case STEP_PROFILE:
				frag = new ProfileEditFragment();
				tag = SCREEN_PROFILE;
				break;

			case STEP_STATUS:
				frag = LayoutFragment.newInstance(R.layout.fragment_confirmation_screen);
				tag = SCREEN_PROFILATION;
				break;
		}

		// frag stays null only for numbers outside 0 to 9, and then nothing at all changes.
		if (frag != null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.validate_mid_serial_up_cell_phone_layout, frag, tag)
					.commit();
			setNextEnabled(newStep == STEP_COVER || newStep == STEP_LOGO ||
					newStep == STEP_PERMISSIONS || newStep == STEP_STATUS);
			// Set after the commit and before updateStepIndicator, which reads it to pick the
			// highlighted dot and the button text.
			currentStep = newStep;
			updateStepIndicator();
		}
	}

	/**
	 * Shows the dots and step-specific button text on every step but STEP_STATUS, where the
	 * indicator is made invisible and the button gets its final label.
	 */
	public final void updateStepIndicator() {
		boolean multiStep = (currentStep != STEP_STATUS);
		stepIndicator.setVisibility(multiStep ? View.VISIBLE : View.INVISIBLE);

		if (multiStep) {
			// Dots are created once, lazily; later calls only change their images.
			if (stepIndicator.getChildCount() == 0) {
				// Each dot occupies 20 by 12 dp.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Constants.dpToPx(20), Constants.dpToPx(12));
				for (int i = 0; i < STEP_COUNT; i++) stepIndicator.addView(new ImageView(this), params);
			}

			for (int i = 0; i < stepIndicator.getChildCount(); i++) {
				ImageView img = (ImageView) stepIndicator.getChildAt(i);
				img.setScaleType(ImageView.ScaleType.CENTER);
				img.setImageResource(currentStep == i ? R.drawable.validate_mid_shape_radius_highlighted_dot : R.drawable.validate_mid_shape_radius_default_dot);
			}

			if (currentStep == STEP_PERMISSIONS) {
				actionView.setText(R.string.fragment_permissions_title);
				titleView.setVisibility(View.VISIBLE);
			} else {
				actionView.setText(R.string.cost_control_recycler_going_forward);
				titleView.setVisibility(View.GONE);
			}

		} else {
			actionView.setText(R.string.validate_mid_fragment_paired_successfully_button_title);
			titleView.setVisibility(View.GONE);
		}
	}

	/**
	 * Any other app name does nothing; a failure to start an intent, such as no app to handle it,
	 * is caught and shown as a generic error toast.
	 */
	public final void openChannel(String app) {
		try {
			if ("whatsapp".equals(app)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://api.whatsapp.com/send?phone=" + whatsappNumber + "&text=" + codeToSend));
				startActivity(intent);
			}

			else if ("telegram".equals(app)) {
				// Telegram gets the code through the clipboard, with a toast telling the user,
				// before the user's page is opened.
				ClipData clip = ClipData.newPlainText("cbtalk", String.valueOf(codeToSend));
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(clip);
				Toast.makeText(this, String.format(getString(R.string.fragment_consents_list_number_of_new_consents), codeToSend), Toast.LENGTH_LONG).show();

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://telegram.me/" + telegramUser));
				startActivity(intent);
			}

			else if ("gateway".equals(app)) {
				// The SMS composer opens addressed to the gateway number with the code as body;
				// the user still has to send it.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + gatewayNumber));
				intent.putExtra("sms_body", String.valueOf(codeToSend));
				startActivity(intent);
			}
		}

		catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Static so it can be called with any instance; commit writes synchronously, so both profile
	 * keys are gone before the services restart and the main screen opens.
	 */
	public static void logout(ProfilationActivity activity) {
		activity.prefs.preferences.edit().remove("prof_email").remove("prof_promotional").commit();
		MainApp.instance.startServices();

		Intent intent = new Intent(activity, MainActivity.class);
		// CLEAR_TASK with NEW_TASK starts the main screen on a fresh back stack, so the start
		// screen below does not stay under it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

		activity.startActivity(intent);
		activity.finish();
	}
}
