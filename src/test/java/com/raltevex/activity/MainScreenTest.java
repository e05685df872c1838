package com.raltevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.widget.GridView;

import app.group.Channel;
import app.group.GroupManager;
import app.groups.GroupsFragment;
import app.messaging.EventBus;

import com.raltevex.R;
import com.raltevex.TestAccount;
import com.raltevex.core.VoiceCore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The main screen's header follows the current channel, chosen in the channel list, and the primary button leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void headerShowsTheChosenChannelAndThePrimaryButtonLeavesIt() throws Exception {
		TestAccount.register("Ann");
		// The controller is kept so the screen can be paused and resumed around the channel
		// choice.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = main.get();
		// Directory users 2 and 3 are online, 4 is not.
		EventBus.getInstance().send(502, 0, 0, new JSONObject().put("name", "CREW").put("icon", "")
				.put("addid", new JSONArray().put(2).put(3).put(4)).toString());
		idle();

		// The channel list (the quick button) is in front while the channel is chosen.
		main.pause();
		GroupsActivity groups = Robolectric.buildActivity(GroupsActivity.class).setup().get();
		GridView grid = ((GroupsFragment) groups.getFragmentManager().findFragmentByTag("groupsfragment")).gridView;
		// Every item named CREW is clicked. If there is none, nothing is clicked and the header
		// checks fail.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((Channel) grid.getAdapter().getItem(i)).name.equals("CREW")) {
				grid.performItemClick(null, i, grid.getAdapter().getItemId(i));
			}
		}
		idle();
		// Resuming after the choice makes the main screen read the current channel again.
		main.resume();
		idle();

		assertEquals("CREW", activity.titleView.getText().toString());
		// Four members (this user plus 2, 3 and 4) and three online (this user, 2 and 3) give 3/4.
		assertEquals("3/4", activity.countView.getText().toString());

		activity.primaryButton.performClick();
		idle();

		// Leaving puts the user back in channel 1, with the not-allowed title and an empty count.
		assertEquals(1, activity.currentGroupId);
		assertEquals(activity.getString(R.string.channel_not_allowed), activity.titleView.getText().toString());
		assertEquals("", activity.countView.getText().toString());
	}

	/** Marta locks the channel on screen: the user is back in channel 1 and told so once. */
	@Test
	public void lockedCurrentChannelSendsTheUserBackOnce() throws Exception {
		TestAccount.register("Ann");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		VoiceCore core = EventBus.getInstance().core;
		// Acting as user 2, this makes a channel whose member list holds this user's own id.
		core.commandAs(2, 502, new JSONObject().put("name", "Team").put("addid", new JSONArray().put(GroupManager.getInstance().activeGroupId)).toString());
		idle();
		// This relies on the new channel sitting at index 1 of the list.
		long team = ((Channel) GroupManager.getInstance().channels.get(1)).id;
		EventBus.getInstance().send(501, (int) team, 0, null);
		idle();
		assertEquals("Team", activity.titleView.getText().toString());

		core.commandAs(2, 508, new JSONObject().put("groupid", team).put("suspended", 1).toString());
		idle();
		assertEquals(1, activity.currentGroupId);
		assertEquals(activity.getString(R.string.channel_not_allowed), activity.titleView.getText().toString());
		DialogFragment warning = (DialogFragment) activity.getFragmentManager().findFragmentByTag("genericdialog");
		// The dialog is dismissed so that the null check below proves no second warning, rather
		// than finding this one again.
		warning.dismiss();
		idle();

		// a later change of the channel neither brings it back nor warns again
		core.commandAs(2, 504, new JSONObject().put("groupid", team).put("name", "Crew").toString());
		idle();
		assertEquals(activity.getString(R.string.channel_not_allowed), activity.titleView.getText().toString());
		assertNull(activity.getFragmentManager().findFragmentByTag("genericdialog"));
	}
}
