package com.raltevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import app.group.GroupManager;
import app.groups.SettingsFragment;
import app.messaging.EventBus;

import com.raltevex.R;
import com.raltevex.TestAccount;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The profile screen, opened from the drawer's settings as the user does, against the core stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Before
	public void setUp() throws Exception {
		// Every test starts from new singletons and a freshly registered user.
		TestAccount.startOver();
		TestAccount.register("Ann");
	}

	@Test
	public void savedProfileComesBackFromTheCore() throws Exception {
		ProfileActivity profile = openProfile();
		assertEquals("Ann", profile.nickname.getText().toString());
		profile.nickname.setText("Annie");
		// The country is compared by the item id at position 3, so the test does not depend on
		// which country sits there.
		profile.countries.setSelection(3);
		profile.email.setText("ann@example.org");
		profile.findViewById(R.id.account_recycler_kill_the_app).performClick();
		// Lets the core's answer reach the model before the asserts.
		idle();

		assertTrue(profile.isFinishing());
		GroupManager model = GroupManager.getInstance();
		assertEquals("Annie", model.getActiveGroup().name);
		assertEquals("ann@example.org", model.email);
		assertEquals(profile.countries.getItemIdAtPosition(3), model.country);
	}

	@Test
	public void saveSendsOnlyWhatChanged() throws Exception {
		// a complete profile with a photo, as the core keeps it
		EventBus bus = EventBus.getInstance();
		// Sent again with an e-mail and another language, so the stored profile is complete before
		// the screen opens.
		bus.send(201, 0, 0, new JSONObject().put("nick", "Ann").put("lang", 5).put("type", 1).put("headset", 0)
				.put("email", "ann@example.org").toString());
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		// Flag 0 is Base64.DEFAULT. The payload is the PNG of an 8x8 bitmap.
		bus.send(5505, 0, 0, new JSONObject().put("icon", Base64.encodeToString(png.toByteArray(), 0)).toString());
		idle();
		GroupManager model = GroupManager.getInstance();
		long me = model.activeGroupId;
		// The photo is kept under the user's own id.
		assertNotNull(model.groupIcons.get(me));

		// only the photo is removed: 5505 goes, 201 (answered into paging) does not
		ProfileActivity profile = openProfile();
		// Cleared after the screen opens, so only the save can fill it. If it is still null
		// afterwards, the save did not send 201.
		model.paging = null;
		profile.avatarView.performLongClick();
		profile.findViewById(R.id.account_recycler_kill_the_app).performClick();
		idle();

		assertNull(model.groupIcons.get(me));
		assertNull(model.paging);
	}

	@Test
	public void photoFromAProviderThatGivesNoTypeOrPathIsCopiedAndShown() throws Exception {
		ProfileActivity profile = openProfile();
		Uri picked = Uri.parse("content://com.example.gallery/photos/7");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The resolver holds only a stream for this URI, with no type and no file path.
		shadowOf(profile.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
		profile.avatarView.performClick();
		// The click started a picker for a result. Its request is answered with RESULT_OK and the
		// URI.
		ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
		shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

		assertTrue(profile.avatarEdited);
		assertTrue(profile.avatar.length() > 0);
	}

	@Test
	public void deletedAccountLeadsBackToOnboarding() throws Exception {
		ProfileActivity profile = openProfile();
		profile.findViewById(R.id.account_recycler_app_info).performClick();
		idle();
		DialogFragment confirm = (DialogFragment) profile.getFragmentManager().findFragmentByTag("confirm_account_dialog");
		((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		Intent next = shadowOf(profile).getNextStartedActivity();
		assertEquals(ProfilationActivity.class.getName(), next.getComponent().getClassName());
		// Onboarding restarts at step 2, where RegistrationTest finds the consent boxes.
		assertEquals(2, next.getIntExtra("step", 0));
	}

	/** The main screen's drawer, its Profile row, and the screen that row starts. */
	private static ProfileActivity openProfile() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		main.findViewById(R.id.menu_button).performClick();
		idle();
		SettingsFragment settings = (SettingsFragment) main.getFragmentManager().findFragmentById(R.id.drawer_fragment)
				.getChildFragmentManager().findFragmentById(R.id.fragment_container);
		Preference row = settings.findPreference(settings.getString(R.string.key_pref_profile));
		// Calls the row's listener directly instead of clicking in the preference list.
		row.getOnPreferenceClickListener().onPreferenceClick(row);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
		// Built from the intent the row started, so the screen gets the same extras as in the app.
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		idle();
		return profile;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
