package com.raltevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.dialogs.MessageDialogFragment;
import app.dialogs.PhoneNumberDialogFragment;
import app.group.GroupManager;
import app.listing.ListItem;
import app.profile.forms.SmsCodeFragment;

import com.raltevex.R;
import com.raltevex.TestAccount;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Registration of a new user, from the launcher's StartActivity through ProfilationActivity's screens to MainActivity.
 * The app's and the core's classes are instrumented, so their System.currentTimeMillis() is the clock that the main
 * looper advances (the SMS countdown is followed second by second), and this class gets a sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.", "com.raltevex.activity.", "com.raltevex.core."})
public class RegistrationTest {

	// Digit i of a code goes into DIGITS[i], so the order of these ids matters.
	private static final int[] DIGITS = {R.id.sms_digit_1, R.id.sms_digit_2, R.id.sms_digit_3, R.id.sms_digit_4,
			R.id.sms_digit_5, R.id.sms_digit_6};

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
	private ActivityController<StartActivity> launcher;
	private StartActivity start;
	private ShadowActivity.IntentForResult asked;
	private ActivityController<ProfilationActivity> onboarding;

	@Before
	public void allowPermissions() {
		// Granted up front so the flow does not stop on permission requests.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
	}

	@After
	public void closeScreens() {
		for (ActivityController<? extends Activity> controller : opened) {
			// Only screens the test has not already destroyed are closed.
			if (!controller.get().isDestroyed()) controller.close();
		}
	}

	@Test
	public void newUserRegistersAndTheNextStartOpensTheMainScreen() throws Exception {
		ProfilationActivity pa = walkToCode();
		// The code is taken from the last line of sms.txt.
		typeCode(pa, String.valueOf(smsCode()));
		next(pa);
		assertEquals(8, pa.currentStep);

		((TextView) pa.findViewById(R.id.nickname_input)).setText("Ann");
		Spinner countries = pa.findViewById(R.id.country_spinner);
		int italy = position(countries, "Italy");
		countries.setSelection(italy);
		((Spinner) pa.findViewById(R.id.type_spinner)).setSelection(3);
		((Spinner) pa.findViewById(R.id.headset_spinner)).setSelection(1);
		File picture = new File(app.getFilesDir(), "me.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		pa.findViewById(R.id.edit_photo_button).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(pa).getNextStartedActivityForResult();
		// The picker is answered with a file URI to the PNG written above.
		shadowOf(pa).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		next(pa);

		// The core stored what the form holds, and the model took it back.
		GroupManager model = GroupManager.getInstance();
		assertEquals("Ann", model.getActiveGroup().name);
		// The country is compared by its list item's id.
		assertEquals(((ListItem) countries.getItemAtPosition(italy)).id, model.country);
		assertEquals(3, model.pttType);
		assertEquals(1, model.headsetLanguage);
		// The e-mail was entered at step 4 and reached the model through the core.
		assertEquals("ann@example.org", model.email);
		assertNotNull(model.groupIcons.get(model.activeGroupId));

		// Onboarding ends with 101 on a new task: StartActivity does not take it as "registration cancelled".
		assertTrue(pa.isFinishing());
		List<Intent> after = started();
		assertEquals(1, after.size());
		Intent main = after.get(0);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// Masking checks that both flags are set and ignores any other flags.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
				main.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		// The onboarding result code goes back to StartActivity's request, and permissionDenied
		// must stay false.
		shadowOf(start).receiveResult(asked.intent, shadowOf(pa).getResultCode(), null);
		assertFalse(start.permissionDenied);
		// The system ends the finished onboarding and, for CLEAR_TASK, the start screen under it.
		onboarding.close();
		launcher.close();
		open(Robolectric.buildActivity(MainActivity.class, main));

		// The next start, in the same process, goes straight to the main screen.
		started();
		// Only created: the start screen decides in onCreate and finishes itself.
		ActivityController<StartActivity> again = Robolectric.buildActivity(StartActivity.class).create();
		opened.add(again);
		assertTrue(again.get().isFinishing());
		assertEquals(MainActivity.class.getName(), started().get(0).getComponent().getClassName());
	}

	/** After a restart of the app, StartActivity asks the core and, once registered, opens the main screen. */
	@Test
	public void returningUserGoesStraightToTheMainScreen() throws Exception {
		TestAccount.register("Ann");
		StartActivity again = open(Robolectric.buildActivity(StartActivity.class)).get();
		idle();
		List<Intent> next = started();
		// On failure, the message lists the started intents.
		assertEquals(next.toString(), 1, next.size());
		assertEquals(MainActivity.class.getName(), next.get(0).getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void wrongCodeIsRefusedWithTheAppsMessage() throws Exception {
		ProfilationActivity pa = walkToCode();
		typeCode(pa, "000000");
		next(pa);
		// The step stays at 7 and the generic error is shown. A right code afterwards still moves
		// on to 8.
		assertEquals(7, pa.currentStep);
		MessageDialogFragment shown = (MessageDialogFragment) pa.getFragmentManager().findFragmentByTag("genericdialog");
		assertEquals(pa.getString(R.string.generic_error), shown.message);

		typeCode(pa, String.valueOf(smsCode()));
		next(pa);
		assertEquals(8, pa.currentStep);
	}

	@Test
	public void emptyNicknameIsRefused() throws Exception {
		ProfilationActivity pa = walkToCode();
		typeCode(pa, String.valueOf(smsCode()));
		next(pa);
		Spinner countries = pa.findViewById(R.id.country_spinner);
		countries.setSelection(position(countries, "Italy"));
		((Spinner) pa.findViewById(R.id.type_spinner)).setSelection(1);
		((TextView) pa.findViewById(R.id.nickname_input)).setText("   ");
		next(pa);
		// A nickname of blanks only leaves Next disabled.
		assertFalse(pa.nextEnabled);
		assertEquals(8, pa.currentStep);
		assertFalse(pa.isFinishing());
	}

	/** The countdown ticks; resend waits for it, then restarts it, and a rotation keeps the new times. */
	@Test
	public void codeCountdownTicksAndResendWaitsForIt() throws Exception {
		ProfilationActivity pa = walkToCode();
		// The label ends with mm:ss. Ten seconds of looper time take it from 01:00 to 00:50,
		// because the instrumented classes read that clock.
		assertTrue(timer(pa).endsWith("01:00"));
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertTrue(timer(pa).endsWith("00:50"));

		codeScreen(pa).resendButton.performClick();
		idle();
		// The resend during the countdown sent nothing, so sms.txt still has only the first code's
		// line.
		assertEquals(1, smsLines());

		ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
		assertTrue(timer(pa).endsWith("00:00"));
		codeScreen(pa).resendButton.performClick();
		idle();
		// After the full minute, resend adds a second line and restarts the countdown at 01:00.
		assertEquals(2, smsLines());
		assertTrue(timer(pa).endsWith("01:00"));

		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		// Recreating the activity stands for a rotation. 00:55 shows that the restarted end time
		// survives instead of starting over.
		pa = onboarding.recreate().get();
		idle();
		assertTrue(timer(pa).endsWith("00:55"));
	}

	/** From the launcher to the SMS code screen: consent, permissions, e-mail, phone number and its confirmation. */
	private ProfilationActivity walkToCode() {
		// Opened with the launcher's own intent, as the home screen does.
		launcher = open(Robolectric.buildActivity(StartActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
		start = launcher.get();
		idle();
		asked = shadowOf(start).getNextStartedActivityForResult();
		// StartActivity starts onboarding for a result under this request code.
		assertEquals(223344, asked.requestCode);
		started();
		// The launcher is paused and stopped, as it is when onboarding covers it.
		launcher.pause().stop();
		onboarding = open(Robolectric.buildActivity(ProfilationActivity.class, asked.intent));
		ProfilationActivity pa = onboarding.get();
		assertEquals(2, pa.currentStep);

		pa.findViewById(R.id.consent_over_18).performClick();
		pa.findViewById(R.id.consent_terms).performClick();
		pa.findViewById(R.id.consent_privacy).performClick();
		next(pa);
		assertEquals(3, pa.currentStep);
		next(pa);
		assertEquals(4, pa.currentStep);

		((TextView) pa.findViewById(R.id.email_input)).setText("ann@example.org");
		pa.findViewById(R.id.email_technical).performClick();
		next(pa);
		assertEquals(5, pa.currentStep);

		Spinner countries = pa.findViewById(R.id.country_spinner);
		countries.setSelection(position(countries, "Italy"));
		((TextView) pa.findViewById(R.id.phone_input)).setText("347 123 4599");
		next(pa);
		PhoneNumberDialogFragment confirm = (PhoneNumberDialogFragment) pa.getSupportFragmentManager()
				.findFragmentByTag("confirm_number_dialog");
		assertEquals(TestAccount.PHONE, ((TextView) confirm.getDialog().findViewById(R.id.phone_edit)).getText().toString());
		((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming the number goes from step 5 straight to step 7.
		assertEquals(7, pa.currentStep);
		return pa;
	}

	private <T extends Activity> ActivityController<T> open(ActivityController<T> controller) {
		opened.add(controller);
		// setup runs create, start and resume. The controller is recorded so closeScreens can end
		// it.
		return controller.setup();
	}

	/** The app's screens started since the last call (permission requests and outside apps left out). */
	private List<Intent> started() {
		List<Intent> screens = new ArrayList<>();
		// Drains every started intent. Those without a component are skipped.
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (intent.getComponent() != null) screens.add(intent);
		}
		return screens;
	}

	private static void next(ProfilationActivity pa) {
		pa.actionView.performClick();
		idle();
	}

	private static void idle() {
		ShadowLooper.idleMainLooper();
	}

	private static int position(Spinner spinner, String name) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (name.equals(((ListItem) spinner.getItemAtPosition(i)).name)) return i;
		}
		// A missing name fails the test instead of selecting a wrong row.
		throw new AssertionError(name + " is not in the list");
	}

	private static void typeCode(ProfilationActivity pa, String code) {
		// A code shorter than six characters makes substring throw.
		for (int i = 0; i < DIGITS.length; i++) ((TextView) pa.findViewById(DIGITS[i])).setText(code.substring(i, i + 1));
	}

	private File smsFolder() {
		return new File(app.getFilesDir(), "private");
	}

	private int smsCode() throws Exception {
		return TestAccount.smsCode(smsFolder());
	}

	private int smsLines() throws Exception {
		// One line per SMS sent.
		return Files.readAllLines(new File(smsFolder(), "sms.txt").toPath()).size();
	}

	private static SmsCodeFragment codeScreen(ProfilationActivity pa) {
		// Null when the code screen is not shown, so timer would then throw.
		return (SmsCodeFragment) pa.getSupportFragmentManager().findFragmentByTag("insert_sms_code_screen");
	}

	private static String timer(ProfilationActivity pa) {
		return codeScreen(pa).timerLabel.getText().toString();
	}
}
