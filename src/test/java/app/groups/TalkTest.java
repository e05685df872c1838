package app.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import app.bluetooth.CallController;
import app.group.Channel;
import app.group.GroupManager;
import app.messaging.EventBus;

import com.raltevex.R;
import com.raltevex.TestAccount;
import com.raltevex.activity.MainActivity;
import com.raltevex.core.VoiceCore;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The talk screen of a registered user: the big icon talks through the core, the small button mutes when held.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkTest {

	private TalkFragment talk;

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void hold(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	private static void touch(View view, int action) {
		// The touch lands at (1, 1) in the view's own coordinates and goes straight to the view,
		// not through its window.
		MotionEvent event = MotionEvent.obtain(0, 0, action, 1, 1, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		// Runs what the touch posted, so the checks that follow see its effect.
		idle();
	}

	private static int icon(TalkFragment talk) {
		return shadowOf(talk.iconView.getDrawable()).getCreatedFromResId();
	}

	@Before
	public void openTalkScreen() throws Exception {
		TestAccount.register("Ann");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets what the activity posted while starting run before the fragment is looked up by its
		// tag.
		idle();
		talk = (TalkFragment) activity.getFragmentManager().findFragmentByTag("mainfragment");
	}

	@Test
	public void pressTalksThroughTheCoreAndReleaseGoesIdle() {
		CallController call = CallController.getInstance();

		touch(talk.iconView, MotionEvent.ACTION_DOWN);
		assertEquals(3, call.state);
		assertEquals(GroupManager.getInstance().activeGroupId, call.activeId);
		assertEquals(View.VISIBLE, talk.statusView.getVisibility());
		assertEquals("Ann", talk.statusView.getText().toString());
		assertEquals(R.drawable.talking_icon, icon(talk));

		touch(talk.iconView, MotionEvent.ACTION_UP);
		assertEquals(2, call.state);
		assertEquals(View.INVISIBLE, talk.statusView.getVisibility());
		assertEquals(R.drawable.mic, icon(talk));
	}

	/** Marta (directory user 2) talks in the channel on screen: her name shows, and a press meanwhile is refused. */
	@Test
	public void anotherMembersTalkShowsHerNameAndKeepsTheFloor() throws Exception {
		VoiceCore core = EventBus.getInstance().core;
		core.commandAs(2, 502, "{\"name\":\"Team\",\"addid\":[" + GroupManager.getInstance().activeGroupId + "]}");
		idle();
		// The test takes the channel at index 1 as the one that the command above created.
		long team = ((Channel) GroupManager.getInstance().channels.get(1)).id;
		EventBus.getInstance().send(501, (int) team, 0, null);
		core.commandAs(2, 300, "{\"groupid\":" + team + "}");
		idle();
		CallController call = CallController.getInstance();
		assertEquals(3, call.state);
		assertEquals(2, call.activeId);
		assertEquals("Marta Rinaldi", talk.statusView.getText().toString());

		// Marta holds the floor, so this press and release leave her the active talker.
		touch(talk.iconView, MotionEvent.ACTION_DOWN);
		assertEquals(2, call.activeId);
		touch(talk.iconView, MotionEvent.ACTION_UP);
		assertEquals(2, call.activeId);

		core.commandAs(2, 301, "{}");
		idle();
		assertEquals(2, call.state);
		assertEquals(View.INVISIBLE, talk.statusView.getVisibility());
	}

	@Test
	public void holdingThreeSecondsMutesAndOneSecondUnmutes() {
		CallController call = CallController.getInstance();

		touch(talk.talkButton, MotionEvent.ACTION_DOWN);
		// Two seconds of holding leave the mute unchanged and the third second sets it, so the
		// threshold lies after two seconds and by three.
		hold(Duration.ofSeconds(2));
		assertFalse(call.muted);
		hold(Duration.ofSeconds(1));
		assertTrue(call.muted);
		touch(talk.talkButton, MotionEvent.ACTION_UP);
		assertEquals(R.drawable.mic_off, icon(talk));

		// Already muted, one second of holding is enough to unmute.
		touch(talk.talkButton, MotionEvent.ACTION_DOWN);
		hold(Duration.ofSeconds(1));
		assertFalse(call.muted);
		touch(talk.talkButton, MotionEvent.ACTION_UP);
		assertEquals(R.drawable.mic, icon(talk));
	}
}
