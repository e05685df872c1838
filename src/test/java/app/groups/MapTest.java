package app.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.raltevex.R;
import com.raltevex.TestAccount;
import com.raltevex.activity.MainActivity;
import com.raltevex.mainapp.MainApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.bluetooth.SettingsStore;
import app.group.Channel;
import app.group.GroupManager;
import app.messaging.EventBus;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Ann, registered with her permissions granted, in channel Team with directory users 2 and 3. */
	private static void teamChannel() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
				"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
		TestAccount.register("Ann");
		// The channel gets an empty icon and users 2 and 3. Then 501 with its id puts this user in
		// it.
		EventBus.getInstance().send(502, 0, 0, new JSONObject().put("name", "Team").put("icon", "")
				.put("addid", new JSONArray().put(2).put(3)).toString());
		idle();
		for (Object channel : GroupManager.getInstance().channels) {
			if (((Channel) channel).name.equals("Team")) EventBus.getInstance().send(501, (int) ((Channel) channel).id, 0, null);
		}
		idle();
	}

	/** The main screen's tab that opens the map (list_tab, as MainActivity.onSwitchMode says). */
	private static MapFragment openMap(MainActivity activity) {
		activity.findViewById(R.id.list_tab).performClick();
		idle();
		return (MapFragment) activity.getFragmentManager().findFragmentByTag("mapfragment");
	}

	/** A fix from the fused provider, which the host lacks (no Play services): handed to the app's listener. */
	private static void fix(double lat, double lon) {
		Location location = new Location("fused");
		location.setLatitude(lat);
		location.setLongitude(lon);
		// The reporter's listener is called directly, since no provider here delivers a fused
		// location.
		MainApp.instance.getLocationReporter().onLocationChanged(location);
		idle();
	}

	private static LatLng at(MapFragment map, long userId) {
		// markers is keyed by user id. A user with no reported position has no marker, and this
		// returns null.
		Marker marker = (Marker) map.markers.get(userId);
		return marker == null ? null : marker.getPosition();
	}

	private static long me() {
		// The own user's id is read from activeGroupId.
		return GroupManager.getInstance().activeGroupId;
	}

	@Test
	public void markersShowTheMembersAndMoveWithTheReportedPositions() throws Exception {
		teamChannel();
		MapFragment map = openMap(Robolectric.buildActivity(MainActivity.class).setup().get());

		// The members' markers come from positions the core already holds, before any own location
		// is sent.
		assertEquals(45.46421, at(map, 2).latitude, 1e-9);
		assertEquals(9.22740, at(map, 3).longitude, 1e-9);
		assertNull(at(map, me()));

		// Own fixes go to the core (600), which reports the positions again: the own marker appears, then moves.
		fix(45.47, 9.20);
		assertEquals(45.47, at(map, me()).latitude, 1e-9);
		fix(45.48, 9.20);
		assertEquals(45.48, at(map, me()).latitude, 1e-9);
		// A later location moves the own marker instead of adding one: two members and this user
		// make 3.
		assertEquals(3, map.markers.size());
	}

	@Test
	public void leavingTheChannelUnderTheMapClosesIt() throws Exception {
		teamChannel();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertNotNull(openMap(controller.get()));

		// The footer's button leaves the channel while the map is shown, so channel 1 is current: when the screen
		// comes back, the map gives way to the talk view.
		controller.get().findViewById(R.id.large_button).performClick();
		idle();
		controller.pause().resume();
		idle();
		// Mode 0 is the talk view that the map gives way to.
		assertEquals(0, MainApp.instance.mode);
		assertNull(controller.get().getFragmentManager().findFragmentByTag("mapfragment"));
		assertNotNull(controller.get().getFragmentManager().findFragmentByTag("mainfragment"));
	}

	@Test
	public void positionsStopWhileTheMapIsHiddenAndComeBackWithIt() throws Exception {
		teamChannel();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MapFragment map = openMap(controller.get());

		// A hidden map turns the positions off (6062 0): the fix reaches the core, but no positions come back.
		controller.pause();
		fix(45.47, 9.20);
		// No position came back while hidden, so the model's latitude is still 0.
		assertEquals(0.0, GroupManager.getInstance().location.latitude, 0);

		// Shown again (6062 1), the core's positions include it.
		controller.resume();
		idle();
		// The same map fragment shows the position after resume, with no new location sent.
		assertEquals(45.47, at(map, me()).latitude, 1e-9);
	}

	@Test
	public void noFixGoesOutWithGpsOffOrWhileOffline() throws Exception {
		teamChannel();
		MapFragment map = openMap(Robolectric.buildActivity(MainActivity.class).setup().get());

		// GPS level off (the settings' location mode 0) drops the fix.
		MainApp.instance.settings.preferences.edit().putInt(SettingsStore.locationModeKey, 0).commit();
		fix(45.47, 9.20);
		assertNull(at(map, me()));

		MainApp.instance.settings.preferences.edit().putInt(SettingsStore.locationModeKey, 2).commit();
		// Offline (the online-status setting: 101, back on with 100) a fix is dropped too: the core still has none.
		EventBus.getInstance().send(101);
		idle();
		fix(45.48, 9.20);
		// The device info is sent while offline, and the own marker must still not appear.
		MainApp.instance.sendDeviceInfo(false);
		idle();
		assertNull(at(map, me()));
		// Only the two members keep markers.
		assertEquals(2, map.markers.size());
	}
}
