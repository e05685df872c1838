package app.groups;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.bluetooth.ProfileThresholds;

import com.raltevex.R;
import com.raltevex.TestAccount;
import com.raltevex.activity.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings in the main screen's drawer, against the core stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() throws Exception {
		TestAccount.startOver();
		TestAccount.register("Ann");
	}

	@Test
	public void lowThresholdSliderIsStoredAndSentToTheCore() throws Exception {
		SettingsFragment settings = openSettings();
		ListView list = settings.getView().findViewById(android.R.id.list);
		// The slider's row is scrolled into view so the slider has a width to touch.
		list.setSelection(position(list, settings.lowThreshold));
		idle();

		// a finger down and up in the middle of the slider (max 70)
		SeekBar slider = settings.lowThreshold.seekBar;
		// This is the middle of the track inside the padding. With max 70 it gives progress 35.
		float x = slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) / 2f;
		touch(slider, MotionEvent.ACTION_DOWN, x);
		touch(slider, MotionEvent.ACTION_UP, x);
		idle();

		assertEquals(35, slider.getProgress());
		// The label shows the progress as a percent of the maximum: 35 of 70 is 50%.
		assertEquals("50%", settings.lowThreshold.valueText.getText().toString());
		assertEquals(35, ProfileThresholds.getInstance().getThresholdLow());
		// The core keeps its settings in this file, and key 6001 holds the low threshold as a
		// string.
		File state = new File(RuntimeEnvironment.getApplication().getFilesDir(), "private/core.json");
		JSONObject core = new JSONObject(new String(Files.readAllBytes(state.toPath()), "UTF-8"));
		assertEquals("35", core.getJSONObject("settings").getString("6001"));
	}

	@Test
	public void rowsKeepTheirOwnPreferenceWhenTheListScrolls() throws Exception {
		SettingsFragment settings = openSettings();
		ListView list = settings.getView().findViewById(android.R.id.list);
		int label = position(list, settings.statusLabel);
		// the finger scrolls down to the version label and back up to the level profile label
		int version = position(list, settings.versionLabel);
		// The list scrolls half a screen per step until the version row shows, so rows are
		// recycled on the way.
		while (list.getLastVisiblePosition() < version) {
			list.scrollListBy(list.getHeight() / 2);
			idle();
		}
		assertEquals(settings.versionLabel.text, shownText(list, version));
		while (list.getFirstVisiblePosition() > label) {
			list.scrollListBy(-list.getHeight() / 2);
			idle();
		}
		// A recycled row still showing another preference's text would fail here.
		assertEquals(settings.statusLabel.text, shownText(list, label));
	}

	private static String shownText(ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		return ((TextView) row.findViewById(R.id.main_text)).getText().toString();
	}

	/** The main screen's drawer, opened with its menu button. */
	private static SettingsFragment openSettings() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		main.findViewById(R.id.menu_button).performClick();
		idle();
		// The settings sit in the drawer fragment's child manager.
		return (SettingsFragment) main.getFragmentManager().findFragmentById(R.id.drawer_fragment)
				.getChildFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static int position(ListView list, Object preference) {
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Items are compared by identity, since the adapter's items are the preference
			// objects.
			if (rows.getItem(i) == preference) return i;
		}
		return -1;
	}

	private static void touch(SeekBar slider, int action, float x) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, slider.getHeight() / 2f, 0);
		slider.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
