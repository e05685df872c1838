package com.raltevex.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.raltevex.R;
import com.raltevex.TestAccount;
import com.raltevex.btaccessories.AccessoriesActivity;
import com.raltevex.headset.HeadsetHost;
import com.raltevex.widget.DualMikeSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The connected headset's settings pages: a change goes to the headset, its acknowledgement stores the value, and the
 * page shows it, also when opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadsetSettingsTest {

	/** Switches the headset on, connects it on the accessories screen and taps it again: its settings open. */
	private static DualMikeSettingsActivity openSettings(String name) throws Exception {
		// New singletons, so a headset connected in an earlier test is not still attached.
		TestAccount.startOver();
		TestAccount.register("Ann");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		HeadsetHost.switchOn(name);
		AccessoriesActivity accessories = Robolectric.buildActivity(AccessoriesActivity.class).setup().get();
		HeadsetHost.settle();
		ListView list = accessories.findViewById(R.id.device_list);
		// The first tap connects the headset, and settle lets the connection finish.
		shadowOf(list).performItemClick(0);
		HeadsetHost.settle();
		// A tap on the connected headset starts its settings screen, which is read back as the
		// next started activity.
		shadowOf(list).performItemClick(0);
		Intent opened = shadowOf(accessories).getNextStartedActivity();
		// The screen is built from the started intent, so it gets the same extras, such as "type".
		return (DualMikeSettingsActivity) Robolectric.buildActivity(DualMikeSettingsActivity.class, opened).setup().get();
	}

	private static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Settling after every click lets the headset's acknowledgement arrive before the test
		// asserts.
		HeadsetHost.settle();
	}

	/** Back from a page to the home page, as Activity.onBackPressed does (Robolectric's shadow of it only finishes). */
	private static void back(Activity activity) {
		activity.getFragmentManager().popBackStackImmediate();
	}

	private static boolean checked(Activity activity, int id) {
		// The radio button must be the setting widget's first child, or the cast fails.
		return ((RadioButton) ((DualMikeSetting) activity.findViewById(id)).getFirstChild()).isChecked();
	}

	@Test
	public void ledLevelIsAcknowledgedAndStillShownWhenReopened() throws Exception {
		DualMikeSettingsActivity settings = openSettings("DUALMIKE");
		tap(settings, R.id.dualMikeSetting);
		tap(settings, R.id.colorSix);

		// The value reached the headset. The stored preference and the checked row below only
		// follow its acknowledgement.
		assertArrayEquals(new byte[] {6}, HeadsetHost.device.values.get(3844));
		assertEquals(6, PreferenceManager.getDefaultSharedPreferences(settings).getInt("DUAL_MIKE_COLOR", -1));
		assertTrue(checked(settings, R.id.colorSix));

		back(settings);
		// The reopened page must show the value from the preferences, not from the last click.
		tap(settings, R.id.dualMikeSetting);
		assertTrue(checked(settings, R.id.colorSix));
	}

	@Test
	public void rogerBeepAndSidetoneEachSendTheirOwnCommand() throws Exception {
		DualMikeSettingsActivity settings = openSettings("DUALMIKE");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		tap(settings, R.id.dualHeadsetSetting);
		tap(settings, R.id.ckb_dual_mike_high);

		// One tap on the high row sends two commands, 3849 with 2 and 3886 with 0, and both values
		// are stored.
		assertArrayEquals(new byte[] {2}, HeadsetHost.device.values.get(3849));
		assertArrayEquals(new byte[] {0}, HeadsetHost.device.values.get(3886));
		assertEquals(2, prefs.getInt("DUAL_MIKE_ROGER_BEEP", -1));
		assertEquals(0, prefs.getInt("DUAL_MIKE_PTT_DUAL_TOGGLE", -1));

		back(settings);
		tap(settings, R.id.bluetoothSetting);
		tap(settings, R.id.pttDual);

		assertArrayEquals(new byte[] {1}, HeadsetHost.device.values.get(3886));
		// 3849 still holds 2, so this page sent only its own command.
		assertArrayEquals(new byte[] {2}, HeadsetHost.device.values.get(3849));
		assertEquals(1, prefs.getInt("DUAL_MIKE_PTT_DUAL_TOGGLE", -1));
		assertTrue(checked(settings, R.id.pttDual));
	}

	@Test
	public void dualHeadsetAudioPageFollowsStoredValuesWithoutTheDualMikeRows() throws Exception {
		DualMikeSettingsActivity settings = openSettings("DUALHEADSET");
		tap(settings, R.id.dualHeadsetSetting);
		assertEquals(View.GONE, settings.findViewById(R.id.dual_mike_operation).getVisibility());

		// values that a dual mike reports; this page has no rows for them
		PreferenceManager.getDefaultSharedPreferences(settings).edit().putInt("DUAL_MIKE_ROGER_BEEP", 2)
				.putString("DUAL_MIKE_EQ_SETTINGS", "10000000").putBoolean("DUAL_MIKE_ECHO", true).putInt("DUAL_MIKE_GAIN_PHONE", 1).commit();
		assertEquals(3, ((SeekBar) ((DualMikeSetting) settings.findViewById(R.id.ckb_dual_mike_gain_phone)).getFirstChild()).getProgress());
	}

	@Test
	public void pttDualOpensItsOwnSettings() throws Exception {
		DualMikeSettingsActivity settings = openSettings("PTT-Dual");
		// The default of 1 differs from the expected 2, so a missing extra fails here.
		assertEquals(2, settings.getIntent().getIntExtra("type", 1));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.bluetoothSetting).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.dualMikeSetting).getVisibility());
	}
}
