package app.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.raltevex.R;
import com.raltevex.TestAccount;
import com.raltevex.activity.ContactActivity;
import com.raltevex.activity.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.bluetooth.CallController;
import app.group.Group;

/**
 * The contacts (ContactActivity): the users the core matches from the phone book that the app uploads, and the
 * private call made by touching one. The phone book holds Marta (2, online), Giulia (4, offline) and a number
 * that no user has.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	private static final long MARTA = 2, GIULIA = 4;

	private ActivityController<ContactActivity> contacts;
	private ItemListFragment fragment;

	@Before
	public void setUp() throws Exception {
		TestAccount.startOver();
		CallController.getInstance();
		// The provider is registered before any screen starts, because both the main and the
		// contacts screen upload the phone book from it.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		TestAccount.register("Ann");

		// With location allowed the main screen uploads the phone book; the contacts screen does it again.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		Robolectric.buildActivity(MainActivity.class).setup();
		contacts = Robolectric.buildActivity(ContactActivity.class).setup();
		fragment = (ItemListFragment) contacts.get().getFragmentManager().findFragmentByTag("contactsfragment");
		// This waits until the upload's matches fill the list, so every test starts with both
		// matched users listed.
		waitFor(() -> fragment.adapter.getCount() > 0);
	}

	@Test
	public void listsTheUsersMatchedFromThePhoneBookAndSearchesThem() throws Exception {
		// The third phone book entry matches no user, so only two rows appear. Each row is the
		// user's name, then the label, which is the name from the phone book.
		assertEquals(Arrays.asList("Marta Rinaldi / Marta R.", "Giulia Costa / Giulia"), rows());

		SearchView search = (SearchView) shadowOf(contacts.get()).getOptionsMenu().findItem(R.id.menu_search).getActionView();
		search.setQuery("giu", false);
		waitFor(() -> fragment.adapter.getCount() == 1);
		assertEquals(Arrays.asList("Giulia Costa / Giulia"), rows());
	}

	@Test
	public void touchingTheRightEndOfAFreeOnlineContactCallsItPrivately() throws Exception {
		CallController call = CallController.getInstance();
		// A touch in the middle of a row leaves the call state at 2, and so does a touch at the
		// right end of an offline contact's row.
		touch(MARTA, 0.5f, MotionEvent.ACTION_DOWN);
		assertEquals(2, call.state);
		touch(MARTA, 0.5f, MotionEvent.ACTION_UP);
		touch(GIULIA, 0.9f, MotionEvent.ACTION_DOWN);
		assertEquals(2, call.state);
		touch(GIULIA, 0.9f, MotionEvent.ACTION_UP);

		// Only the right end of an online contact's row starts the call (state 3), and lastId
		// holds the user being called.
		touch(MARTA, 0.9f, MotionEvent.ACTION_DOWN);
		assertEquals(3, call.state);
		assertEquals(MARTA, call.lastId);
		touch(MARTA, 0.9f, MotionEvent.ACTION_UP);
		assertEquals(2, call.state);

		// the finger slides below the last row and lifts there: the call ends too
		touch(MARTA, 0.9f, MotionEvent.ACTION_DOWN);
		assertEquals(3, call.state);
		ListView list = fragment.listView;
		for (int action : new int[] {MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			long now = SystemClock.uptimeMillis();
			// height - 1 is still inside the list but below its two rows, so no row gets the lift.
			MotionEvent event = MotionEvent.obtain(now, now, action, list.getWidth() * 0.9f, list.getHeight() - 1, 0);
			list.dispatchTouchEvent(event);
			event.recycle();
		}
		MembersTest.idle();
		assertEquals(2, call.state);
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (Object item : fragment.adapter.items) rows.add(((Group) item).name + " / " + ((Group) item).label);
		return rows;
	}

	/** A finger on the row of that user, at that part of the list's width. */
	private void touch(long userId, float across, int action) {
		ListView list = fragment.listView;
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getItemIdAtPosition(list.getFirstVisiblePosition() + i) == userId) {
				// Row tops are in list coordinates, so this is the vertical middle of the row
				// within the list.
				float y = list.getChildAt(i).getTop() + list.getChildAt(i).getHeight() / 2f;
				long now = SystemClock.uptimeMillis();
				MotionEvent event = MotionEvent.obtain(now, now, action, list.getWidth() * across, y, 0);
				list.dispatchTouchEvent(event);
				event.recycle();
				// Touch handling runs through the loopers, so the call state is only read after
				// idling.
				MembersTest.idle();
				return;
			}
		}
		throw new AssertionError("no row for user " + userId);
	}

	/** Runs the loopers until done: the upload and the filters run on other threads. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// This tries at most 250 rounds of 20 ms, about 5 s, before the assertion fails.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			MembersTest.idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	/** The phone's address book, as the contacts provider answers the upload's two queries. */
	public static final class PhoneBook extends ContentProvider {
		/**
		 * Row i answers as contact id i + 1, and the number query indexes back with id - 1.
		 */
		private static final String[][] CONTACTS = {
				{"Marta R.", "+39 347 123 4501"}, {"Giulia", "+39 347 123 4503"}, {"Plumber", "+39 02 1234567"}};

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Only two queries come, so any URI other than the contacts list is taken as the
			// numbers query.
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
				for (int i = 0; i < CONTACTS.length; i++) cursor.addRow(new Object[] {i + 1, CONTACTS[i][0], 1});
				return cursor;
			}
			// the numbers of one contact: "contact_id = ?"
			MatrixCursor cursor = new MatrixCursor(new String[] {"contact_id", "data1"});
			// selectionArgs[0] is the contact id from the first query; an id outside 1 to 3
			// throws.
			int id = Integer.parseInt(selectionArgs[0]);
			cursor.addRow(new Object[] {id, CONTACTS[id - 1][1]});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
