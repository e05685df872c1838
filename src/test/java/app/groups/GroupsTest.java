package app.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raltevex.R;
import com.raltevex.TestAccount;
import com.raltevex.activity.GroupsActivity;
import com.raltevex.activity.NewGroupActivity;
import com.raltevex.core.VoiceCore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.dialogs.GroupActionsDialogFragment;
import app.group.Channel;
import app.group.GroupManager;
import app.messaging.EventBus;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

	@Before
	public void register() throws Exception {
		TestAccount.register("Ann");
	}

	@Test
	public void createdChannelAppearsInTheList() {
		Activity activity = Robolectric.buildActivity(NewGroupActivity.class).setup().get();
		GroupCreateFragment create = (GroupCreateFragment) activity.getFragmentManager().findFragmentByTag("newgroupfragment");
		create.groupNameInput.setText("team");
		shadowOf(activity).clickMenuItem(R.id.action_save);
		idle();
		// no picture: the app asks once
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertTrue(activity.isFinishing());
		// The channel typed as team is listed as TEAM. Echo is already there after registering.
		assertEquals("[Echo, TEAM]", names(openList()).toString());
	}

	@Test
	public void emptyNameShowsTheAppsMessage() {
		Activity activity = Robolectric.buildActivity(NewGroupActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.action_save);
		idle();
		assertTrue(texts(dialog()).contains(activity.getString(R.string.name_required)));
		assertFalse(activity.isFinishing());

		// the rename dialog refuses it the same way
		long id = channel("team");
		GroupsFragment list = openList();
		// For an own channel, entry 0 of the actions is rename.
		actions(list, id, 0);
		AlertDialog rename = dialog();
		((EditText) rename.findViewById(R.id.user_input_text)).setText("");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(texts(dialog()).contains(activity.getString(R.string.name_required)));
		// A refused name leaves the model's channel unchanged.
		assertEquals("team", GroupManager.getInstance().findChannel(id).name);
	}

	@Test
	public void renameThroughTheActionsDialog() {
		long id = channel("team");
		GroupsFragment list = openList();
		actions(list, id, 0);
		AlertDialog rename = dialog();
		((EditText) rename.findViewById(R.id.user_input_text)).setText("red team");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// Unlike the create screen, renaming keeps the name's typed case.
		assertEquals("[Echo, red team]", names(list).toString());
	}

	@Test
	public void deleteThroughTheActionsDialog() {
		long id = channel("team");
		GroupsFragment list = openList();
		// For an own channel, entry 3 is delete.
		actions(list, id, 3);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals("[Echo]", names(list).toString());
	}

	@Test
	public void memberLeavesAnotherUsersChannel() throws Exception {
		long id = othersChannel("marta's");
		GroupsFragment list = openList();
		// For another user's channel, entry 0 leaves it.
		actions(list, id, 0);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals("[Echo]", names(list).toString());
	}

	@Test
	public void openActionsSurviveBeingSaved() {
		long id = channel("team");
		ActivityController<GroupsActivity> controller = Robolectric.buildActivity(GroupsActivity.class).setup();
		idle();
		openActions((GroupsFragment) controller.get().getFragmentManager().findFragmentByTag("groupsfragment"), id);
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		controller.pause().stop().destroy();
		// as the system keeps it: the channel and its members are written out and read back
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(saved);
		parcel.setDataPosition(0);
		Bundle restored = parcel.readBundle(getClass().getClassLoader());
		parcel.recycle();

		Activity again = Robolectric.buildActivity(GroupsActivity.class).setup(restored).get();
		idle();
		GroupActionsDialogFragment actions = (GroupActionsDialogFragment) again.getFragmentManager().findFragmentByTag("groupactionsdialog");
		assertEquals(id, actions.group.id);
		assertTrue(actions.getDialog().isShowing());
		// The dialog comes back with its list whole, 6 entries for this channel.
		assertEquals(6, ((AlertDialog) actions.getDialog()).getListView().getCount());
	}

	// ---- helpers ----

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static GroupsFragment openList() {
		Activity activity = Robolectric.buildActivity(GroupsActivity.class).setup().get();
		idle();
		return (GroupsFragment) activity.getFragmentManager().findFragmentByTag("groupsfragment");
	}

	/** Opens the channel's actions from its cell and picks the entry at that position. */
	private static void actions(GroupsFragment list, long id, int entry) {
		openActions(list, id);
		// The entry is picked by position, and what each position does depends on who owns the
		// channel.
		dialog().getListView().performItemClick(null, entry, 0);
		idle();
	}

	private static void openActions(GroupsFragment list, long id) {
		for (int i = 0; i < list.groupAdapter.getCount(); i++) {
			if (list.groupAdapter.getItemId(i) == id) {
				// The adapter builds a fresh cell view, so the click works without laying out the
				// grid.
				list.groupAdapter.getView(i, null, list.gridView).findViewById(R.id.group_item_settings).performClick();
			}
		}
		idle();
	}

	private static AlertDialog dialog() {
		// This is the latest dialog shown, whichever screen opened it, so every call must follow
		// the step that opened the intended dialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static List<String> names(GroupsFragment list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.groupAdapter.getCount(); i++) {
			names.add(((Channel) list.groupAdapter.getItem(i)).name);
		}
		return names;
	}

	private static List<String> texts(AlertDialog dialog) {
		List<String> texts = new ArrayList<>();
		collect(dialog.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Every TextView in the window is collected, message and buttons alike, so the check holds
		// whichever view shows the text.
		if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				collect(((android.view.ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** A channel of this user, made through the core. */
	private static long channel(String name) {
		// Command 502 with only a name makes a channel owned by this user. find then reads its id
		// from the model.
		EventBus.getInstance().send(502, 0, 0, "{\"name\":\"" + name + "\"}");
		idle();
		return find(name);
	}

	private static long find(String name) {
		// This returns the first channel with exactly that name and fails the test if none was
		// made.
		for (Object channel : GroupManager.getInstance().channels) {
			if (((Channel) channel).name.equals(name)) return ((Channel) channel).id;
		}
		throw new AssertionError(name);
	}

	/** A channel that Marta (user 2 of the directory) makes from her phone, with this user in it. */
	private static long othersChannel(String name) throws Exception {
		VoiceCore core = EventBus.getInstance().core;
		// The own user is added by activeGroupId, the id these tests use for this user.
		core.commandAs(2, 502, new JSONObject().put("name", name).put("addid", new JSONArray().put(GroupManager.getInstance().activeGroupId)).toString());
		idle();
		return find(name);
	}
}
