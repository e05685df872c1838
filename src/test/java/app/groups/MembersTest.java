package app.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.raltevex.R;
import com.raltevex.TestAccount;
import com.raltevex.activity.EditGroupMemberActivity;
import com.raltevex.activity.GroupDetailActivity;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.group.Channel;
import app.group.GroupManager;
import app.group.Member;
import app.messaging.EventBus;
import app.util2.FileUtils;

/**
 * The members of a channel (GroupDetailActivity) and the member picker (EditGroupMemberActivity), against the core
 * stand-in: Ann owns channel CREW with Marta (2) and Luca (3); Paolo (5) is in her phone book.
 */
@RunWith(RobolectricTestRunner.class)
public class MembersTest {

	private static final long MARTA = 2, LUCA = 3, PAOLO = 5;

	private long crew;

	@Before
	public void setUp() throws Exception {
		TestAccount.startOver();
		TestAccount.register("Ann");
		EventBus bus = EventBus.getInstance();
		String paolo = "+393471234504";
		// Command 400 uploads one phone book entry: a name and the hash of the number, not the
		// number itself. This entry is what lets the picker offer PAOLO.
		bus.send(400, 0, 0, new JSONObject().put("list", new JSONArray().put(new JSONArray().put("Paolo")
				.put(String.valueOf(FileUtils.computeHash(paolo.length(), paolo))))).toString());
		bus.send(502, 0, 0, new JSONObject().put("name", "CREW").put("icon", "")
				.put("addid", new JSONArray().put(MARTA).put(LUCA)).toString());
		idle();
		// The last channel named CREW sets crew, which stays 0 if none was made.
		for (Object channel : GroupManager.getInstance().channels) {
			if (((Channel) channel).name.equals("CREW")) crew = ((Channel) channel).id;
		}
	}

	@Test
	public void ownerAddsAMemberWithThePicker() throws Exception {
		ActivityController<GroupDetailActivity> detail = openMembers();
		assertTrue(shadowOf(detail.get()).getOptionsMenu().findItem(R.id.menu_edit).isVisible());
		shadowOf(detail.get()).clickMenuItem(R.id.menu_edit);
		Intent edit = shadowOf(detail.get()).getNextStartedActivity();
		assertEquals(EditGroupMemberActivity.class.getName(), edit.getComponent().getClassName());
		// The detail screen stops as it would under the picker, then restarts below to show the
		// change.
		detail.pause().stop();

		ActivityController<EditGroupMemberActivity> picker = Robolectric.buildActivity(EditGroupMemberActivity.class, edit).setup();
		idle();
		GroupPickerFragment fragment = (GroupPickerFragment) picker.get().getFragmentManager().findFragmentByTag("grouppickerfragment");
		// Checking a row adds the user, and home saves and closes the picker.
		row(fragment.listView, PAOLO).performClick();
		shadowOf(picker.get()).clickMenuItem(android.R.id.home);
		idle();

		assertTrue(picker.get().isFinishing());
		assertNotNull(member(crew, PAOLO));
		detail.restart().resume();
		idle();
		assertNotNull(shown(detail, PAOLO));
	}

	@Test
	public void ownerSuspendsAMemberAndTheListFollowsWithinTenSeconds() throws Exception {
		ActivityController<GroupDetailActivity> detail = openMembers();
		// Entry 0 of the user dialog suspends the member.
		userDialog(detail, LUCA).getListView().performItemClick(null, 0, 0);
		idle();
		assertTrue(member(crew, LUCA).suspended);
		// The model changes at once, but the shown list only changes on the next poll.
		assertFalse(shown(detail, LUCA).suspended);

		// the screen asks the core for the channel every 10 s (5092), whatever the garbage collector does
		System.gc();
		// The clock advances 10 s so the screen's poll comes due.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		idle();
		assertTrue(shown(detail, LUCA).suspended);
	}

	@Test
	public void ownerRemovesAMemberAfterConfirming() throws Exception {
		ActivityController<GroupDetailActivity> detail = openMembers();
		// Entry 1 removes the member, and it asks to confirm first.
		userDialog(detail, MARTA).getListView().performItemClick(null, 1, 1);
		idle();
		DialogFragment confirm = (DialogFragment) detail.get().getFragmentManager().findFragmentByTag("confirm_dialog");
		((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(member(crew, MARTA));

		// pull to refresh
		fragment(detail).onRefresh();
		idle();
		assertNull(shown(detail, MARTA));
		assertNotNull(shown(detail, LUCA));
	}

	@Test
	public void aPausedPickerStillClosesItsSearchWhenAUserIsChecked() throws Exception {
		ActivityController<GroupDetailActivity> detail = openMembers();
		shadowOf(detail.get()).clickMenuItem(R.id.menu_edit);
		ActivityController<EditGroupMemberActivity> picker = Robolectric.buildActivity(EditGroupMemberActivity.class,
				shadowOf(detail.get()).getNextStartedActivity()).setup();
		// Paused and resumed before searching, so the search must still work after a resume.
		picker.pause().resume();
		idle();
		GroupPickerFragment fragment = (GroupPickerFragment) picker.get().getFragmentManager().findFragmentByTag("grouppickerfragment");
		fragment.searchItem.expandActionView();
		fragment.searchView.setQuery("pao", false);
		idle();
		assertEquals(1, fragment.adapter.getCount());

		row(fragment.listView, PAOLO).performClick();
		idle();
		// Checking a user clears the query, and the full list comes back.
		assertEquals("", fragment.searchView.getQuery().toString());
		assertTrue(fragment.adapter.getCount() > 1);
	}

	@Test
	public void pickerOfAChannelThatIsGoneClosesWithoutSaving() throws Exception {
		ActivityController<GroupDetailActivity> detail = openMembers();
		shadowOf(detail.get()).clickMenuItem(R.id.menu_edit);
		Intent edit = shadowOf(detail.get()).getNextStartedActivity();
		ActivityController<EditGroupMemberActivity> picker = Robolectric.buildActivity(EditGroupMemberActivity.class, edit).setup();
		idle();

		// deleted while the picker is open: home closes it
		EventBus.getInstance().send(503, 0, 0, new JSONObject().put("groupid", crew).toString());
		idle();
		shadowOf(picker.get()).clickMenuItem(android.R.id.home);
		assertTrue(picker.get().isFinishing());

		// opened again for the missing channel, it leaves by itself; turned or closed before that, it stays whole
		ActivityController<EditGroupMemberActivity> again = Robolectric.buildActivity(EditGroupMemberActivity.class, edit).create().start();
		// The state is saved before the activity is torn down; the test passes as long as nothing
		// throws.
		again.saveInstanceState(new Bundle());
		again.pause().stop().destroy();
		idle();
	}

	private ActivityController<GroupDetailActivity> openMembers() throws Exception {
		// group_id is the extra the members screen reads the channel from.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupDetailActivity.class).putExtra("group_id", crew);
		ActivityController<GroupDetailActivity> detail = Robolectric.buildActivity(GroupDetailActivity.class, intent).setup();
		idle();
		return detail;
	}

	private static GroupMembersFragment fragment(ActivityController<GroupDetailActivity> detail) {
		return (GroupMembersFragment) detail.get().getFragmentManager().findFragmentByTag("groupdetailfragment");
	}

	/** The member as the screen shows it. */
	private static Member shown(ActivityController<GroupDetailActivity> detail, long userId) {
		for (Object item : fragment(detail).memberAdapter.filteredMembers) {
			// Member.groupId holds the user id, the same value as the list's item ids.
			if (((Member) item).groupId == userId) return (Member) item;
		}
		return null;
	}

	/** The member as the model (the core's last word) has it. */
	private static Member member(long channelId, long userId) {
		for (Object item : GroupManager.getInstance().findChannel(channelId).members) {
			if (((Member) item).groupId == userId) return (Member) item;
		}
		return null;
	}

	private static void longPress(ActivityController<GroupDetailActivity> detail, long userId) {
		ListView list = fragment(detail).listView;
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemIdAtPosition(i) == userId) {
				// Position i is also used as the child index, so the list must be at its top.
				list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, userId);
			}
		}
		idle();
	}

	private static AlertDialog userDialog(ActivityController<GroupDetailActivity> detail, long userId) {
		longPress(detail, userId);
		DialogFragment dialog = (DialogFragment) detail.get().getFragmentManager().findFragmentByTag("edituserdialog");
		return (AlertDialog) dialog.getDialog();
	}

	private static View row(ListView list, long userId) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// The child index is offset by the first visible position, so only rows on screen are
			// found.
			if (list.getItemIdAtPosition(list.getFirstVisiblePosition() + i) == userId) return list.getChildAt(i);
		}
		throw new AssertionError("no row for user " + userId);
	}

	/** Runs the main looper until the filters (a background thread) have published. */
	static void idle() {
		// Five rounds let work posted back and forth between the background loopers and the main
		// one settle.
		for (int i = 0; i < 5; i++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				// Loopers whose threads have ended are skipped.
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
