package com.raltevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import app.group.GroupManager;
import app.messaging.EventBus;

import com.raltevex.headset.HeadsetHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as a phone would and plays a user's hands on it: Robolectric creates the Application from the
 * manifest, this opens the manifest's launcher activity, then follows the steps given in -Dsteps (separated by ';')
 * or -DstepsFile (one a line). After each step it prints the texts on screen and writes a PNG screenshot to
 * target/start/. It keeps the activity stack and starts services as the system would; it has no app logic.
 *
 * Steps: click ID|TEXT, longclick ID, down ID|TEXT, up ID|TEXT, tap ID|TEXT, hold ID|TEXT (a finger on the view's
 * centre, through its window), contact NAME NUMBER (adds to the phone's address book), type ID TEXT, menu ID, back, swipe up|down, wait MILLIS,
 * intent CLASS [action=ACTION] [key=value ...] (starts an activity or a service: CLASS a class name, relative to
 * com.raltevex when it does not start with "com."; '_' in a value stands for a space),
 * headset on NAME|press|release (switches on the headset stand-in under that name, presses or releases its PTT
 * button), pick FILE (the next picker, such as a photo's, answers that file), notification (taps the newest notification), allow or deny (answers the system's permission request on screen), select ID TEXT (picks the spinner item that starts
 * with TEXT), as USER CODE JSON (the directory user USER sends a channel command, or 300 {"groupid":ID} and 301 {}
 * for the floor, from his own phone; {me} in the JSON stands for this phone's user id).
 * In typed text, {sms} stands for the last code that the SMS stand-in sent to this phone (the core's sms.txt),
 * {sms:N} for its Nth digit.
 * An intent that only another app answers is printed, and the user comes back from it at once. An exception that escapes
 * a step is the app's crash: it goes to the app's crash reporter, and the steps stop.
 * The app's and the core's classes are instrumented, so the clock they read is the one that the steps' waits move.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.", "com.raltevex."})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private final Application app = RuntimeEnvironment.getApplication();
	// The stack and requestCodes are kept in step: every add and remove touches both at the same
	// index.
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	private final List<ServiceController<? extends Service>> services = new ArrayList<>();
	private final File shots = new File("target/start");
	// Held from launch until the step allow or deny answers it; permissionAsker is the activity on
	// top when it was asked.
	private ShadowActivity.IntentForResult permissionRequest;
	private Activity permissionAsker;
	private int shot;
	/** What the next request to another app (a picker) answers, from the step pick FILE. */
	private android.net.Uri picked;

	@Test
	public void start() throws Exception {
		shots.mkdirs();
		List<String> steps = new ArrayList<>();
		// stepsFile wins when both properties are set; with neither, only the launch and its
		// screenshot happen.
		if (System.getProperty("stepsFile") != null) {
			steps.addAll(Files.readAllLines(new File(System.getProperty("stepsFile")).toPath(), StandardCharsets.UTF_8));
		} else if (System.getProperty("steps") != null) {
			steps.addAll(Arrays.asList(System.getProperty("steps").split(";")));
		}
		// A request code of -1 means no result goes back when the activity finishes.
		launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
		settle();
		show("start");
		for (String step : steps) {
			step = step.trim();
			if (step.isEmpty() || step.startsWith("#")) continue;
			try {
				perform(step);
				ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
				settle();
			} catch (RuntimeException crash) {
				crashed(step, crash);
				return;
			}
			show(step);
		}
	}

	/**
	 * An exception that escapes the app's code goes to the handler that ACRA.init installed in MainApp, as on a phone;
	 * the process ends, and the system runs the job that the report left.
	 */
	private void crashed(String step, RuntimeException crash) throws Exception {
		System.out.println("=== " + step + "  the app stopped: " + crash);
		crash.printStackTrace(System.out);
		// What that handler does, short of ending the process, which here would end the JVM.
		ACRA.getErrorReporter().handleException(crash, false);
		SystemJobs.runPending(app);
	}

	private void perform(String step) throws Exception {
		// At most three words, so the third keeps its spaces (type TEXT, select TEXT, the intent's
		// pairs).
		String[] words = step.split("\\s+", 3);
		switch (words[0]) {
			case "click":
				// Everything after "click " (six characters) is the target, so a text with spaces
				// such as "click Sign in" works.
				click(find(step.substring(6).trim()));
				break;
			case "longclick":
				find(words[1]).performLongClick();
				break;
			case "down":
			case "up":
				finger(spot(step.substring(words[0].length()).trim()), words[0].equals("down") ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP);
				break;
			case "tap":
			case "hold": {
				View touched = spot(step.substring(words[0].length()).trim());
				finger(touched, MotionEvent.ACTION_DOWN);
				// The finger stays down 1000 ms for hold and 50 ms for tap, on the looper's clock.
				ShadowLooper.idleMainLooper(words[0].equals("hold") ? 1000 : 50, TimeUnit.MILLISECONDS);
				finger(touched, MotionEvent.ACTION_UP);
				break;
			}
			case "contact":
				// The provider is registered only for the first contact. The list is static and
				// this class never clears it.
				if (phoneBook.isEmpty()) Robolectric.setupContentProvider(PhoneBook.class, android.provider.ContactsContract.AUTHORITY);
				phoneBook.add(new String[] {words[1].replace('_', ' '), words[2]});
				break;
			case "type":
				((TextView) find(words[1])).setText(words.length > 2 ? sms(words[2]) : "");
				break;
			case "select":
				Spinner spinner = (Spinner) find(words[1]);
				for (int i = 0; i < spinner.getCount(); i++) {
					List<String> texts = new ArrayList<>();
					// The drop-down views are not attached to a window, so they are read without
					// the shown check. The first item whose first text starts with TEXT wins. With
					// no match, the selection stays as it was.
					texts(spinner.getAdapter().getDropDownView(i, null, spinner), texts, false);
					if (!texts.isEmpty() && texts.get(0).startsWith(words[2])) {
						spinner.setSelection(i);
						break;
					}
				}
				break;
			case "menu":
				shadowOf(top().get()).clickMenuItem(id(words[1]));
				break;
			case "back":
				Dialog dialog = topDialog();
				if (dialog != null) dialog.onBackPressed();
				else if (!top().get().getFragmentManager().popBackStackImmediate()) top().get().onBackPressed();
				break;
			case "swipe":
				for (View root : windows()) scrollLists(root, words[1].equals("up") ? 1 : -1);
				break;
			case "pick":
				picked = android.net.Uri.fromFile(new File(words[1]).getAbsoluteFile());
				break;
			case "headset":
				if (words[1].equals("on")) HeadsetHost.switchOn(words[2]);
				else if (words[1].equals("press")) HeadsetHost.press();
				else HeadsetHost.release();
				break;
			case "as": {
				// Four words here, so the JSON keeps its spaces.
				String[] command = step.split("\\s+", 4);
				String own = String.valueOf(GroupManager.getInstance().activeGroupId);
				EventBus.getInstance().core.commandAs(Long.parseLong(command[1]), Integer.parseInt(command[2]), command[3].replace("{me}", own));
				break;
			}
			case "wait":
				ShadowLooper.idleMainLooper(Long.parseLong(words[1]), TimeUnit.MILLISECONDS);
				break;
			case "allow":
			case "deny":
				// This needs a request that launch held back; without one it throws.
				String[] permissions = permissionRequest.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
				// The results start as 0, PERMISSION_GRANTED, so only deny has to fill them.
				int[] results = new int[permissions.length];
				if (words[0].equals("allow")) shadowOf(app).grantPermissions(permissions);
				else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
				Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
						.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
				Activity asker = permissionAsker;
				int requestCode = permissionRequest.requestCode;
				permissionRequest = null;
				// The activity gets the answer through the same method that the platform calls. It
				// is not public, so it is called by reflection.
				ReflectionHelpers.callInstanceMethod(Activity.class, asker, "dispatchRequestPermissionsResult",
						ReflectionHelpers.ClassParameter.from(int.class, requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, answer));
				break;
			case "notification":
				Notification newest = null;
				for (Notification posted : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
					// Using >= means that, of equal times, the later listed notification wins.
					// With none posted, this step throws.
					if (newest == null || posted.when >= newest.when) newest = posted;
				}
				newest.contentIntent.send();
				break;
			case "intent":
				// For example, "activity.MainActivity" becomes
				// "com.raltevex.activity.MainActivity".
				String name = words[1].startsWith("com.") ? words[1] : "com.raltevex." + words[1];
				Intent intent = new Intent().setClassName(app, name);
				if (words.length > 2) {
					for (String pair : words[2].split("\\s+")) {
						// The value may itself hold '='. The action's value keeps its '_'.
						String[] kv = pair.split("=", 2);
						if (kv[0].equals("action")) intent.setAction(kv[1]);
						else intent.putExtra(kv[0], kv[1].replace('_', ' '));
					}
				}
				if (Service.class.isAssignableFrom(Class.forName(intent.getComponent().getClassName()))) app.startService(intent);
				else app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				break;
			default:
				throw new AssertionError("unknown step: " + step);
		}
	}

	// Each entry holds {name, number}. The provider's contact id is the index plus one.
	static final List<String[]> phoneBook = new ArrayList<>();

	/** The phone's address book: what the contacts provider answers to the contacts and to the numbers of one. */
	public static final class PhoneBook extends android.content.ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			android.database.MatrixCursor cursor;
			if (uri.equals(android.provider.ContactsContract.Contacts.CONTENT_URI)) {
				cursor = new android.database.MatrixCursor(new String[] {"_id", "display_name", "has_phone_number"});
				for (int i = 0; i < phoneBook.size(); i++) cursor.addRow(new Object[] {i + 1, phoneBook.get(i)[0], 1});
			} else {
				cursor = new android.database.MatrixCursor(new String[] {"contact_id", "data1"});
				int id = Integer.parseInt(args[0]);
				// Any other URI is taken as the query for one contact's numbers, and args[0] is
				// that contact's id.
				cursor.addRow(new Object[] {id, phoneBook.get(id - 1)[1]});
			}
			return cursor;
		}
		@Override public String getType(android.net.Uri uri) { return null; }
		@Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
		@Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
	}

	/** The view with that id name, or else the text view showing that text, in the topmost window that has one. */
	private View spot(String what) {
		List<View> roots = windows();
		// Later roots are the windows on top, so the search runs from the last.
		for (int i = roots.size() - 1; i >= 0; i--) {
			// Unlike find, this keeps the text view itself, because the finger goes through the
			// window and the hierarchy routes it.
			View view = id(what) != 0 ? roots.get(i).findViewById(id(what)) : textView(roots.get(i), what);
			if (view != null && view.isShown()) return view;
		}
		throw new AssertionError("nothing on screen is " + what);
	}

	private static View textView(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = textView(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** A finger on the centre of the view, given to its window as the screen gives it. */
	private void finger(View view, int action) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Event times come from the looper's clock, so a long press is timed by the steps' waits.
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
		view.getRootView().dispatchTouchEvent(event);
		event.recycle();
	}

	/** Runs the main looper and does what the system does for started activities, finished ones, services and jobs. */
	private void settle() throws Exception {
		// This stops at the first round that changes nothing, and after 50 rounds in any case.
		for (int round = 0; round < 50; round++) {
			ShadowLooper.idleMainLooper();
			HeadsetHost.settle();
			boolean changed = false;
			// At most one activity starts per round. A start for a result from the top activity
			// goes before one through the application.
			ShadowActivity.IntentForResult next = stack.isEmpty() ? null : shadowOf(top().get()).getNextStartedActivityForResult();
			Intent started = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				launch(next.intent, next.requestCode);
				changed = true;
			} else if (started != null) {
				launch(started, -1);
				changed = true;
			}
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null) {
				startService(service);
				changed = true;
			}
			if (SystemJobs.runPending(app) > 0) changed = true;
			// Going from the top down, removing index i does not shift the ones still to check.
			for (int i = stack.size() - 1; i >= 0; i--) {
				Activity activity = stack.get(i).get();
				if (activity.isFinishing() || activity.isDestroyed()) {
					finish(i);
					changed = true;
				}
			}
			if (!changed) return;
		}
	}

	/** A tap: on a list or grid cell it is the list's item click, as a finger's would be. */
	private static void click(View target) {
		if (!target.isClickable()) {
			for (View cell = target; cell.getParent() instanceof View; cell = (View) cell.getParent()) {
				// A Spinner's cells are left to performClick.
				if (cell.getParent() instanceof AdapterView && !(cell.getParent() instanceof Spinner)) {
					AdapterView<?> list = (AdapterView<?>) cell.getParent();
					int position = list.getPositionForView(cell);
					list.performItemClick(cell, position, list.getItemIdAtPosition(position));
					return;
				}
			}
		}
		target.performClick();
	}

	@SuppressWarnings("unchecked")
	private void launch(Intent intent, int requestCode) throws Exception {
		// The permission request is not an activity. It waits for allow or deny, keeping its
		// request code.
		if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
			permissionRequest = new ShadowActivity.IntentForResult(intent, requestCode, null);
			permissionAsker = top().get();
			System.out.println("  permission request: " + Arrays.toString(intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
			return;
		}
		String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
		if (name == null) {
			// An implicit intent is resolved only among the app's own activities.
			ResolveInfo resolved = app.getPackageManager().resolveActivity(new Intent(intent).setPackage(app.getPackageName()), 0);
			if (resolved == null) {
				System.out.println("  opens outside the app: " + intent);
				// Only a request for a result gets an answer. A picked file answers once and is
				// then cleared.
				if (requestCode >= 0 && picked != null) {
					shadowOf(top().get()).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(picked));
					picked = null;
				} else if (requestCode >= 0) {
					shadowOf(top().get()).receiveResult(intent, Activity.RESULT_CANCELED, null);
				}
				return;
			}
			name = resolved.activityInfo.name;
		}
		// CLEAR_TASK together with NEW_TASK destroys the whole stack first, and no results are
		// delivered.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
			while (!stack.isEmpty()) {
				stack.remove(stack.size() - 1).pause().stop().destroy();
				requestCodes.remove(requestCodes.size() - 1);
			}
		}
		// The covered activity is paused, saves its state and is stopped, as when another activity
		// covers it.
		if (!stack.isEmpty()) top().pause().saveInstanceState(new Bundle()).stop();
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		stack.add(controller);
		requestCodes.add(requestCode);
		// An activity that finishes in onCreate is never started or resumed, as on a phone.
		controller.create();
		if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
	}

	private void finish(int index) {
		ActivityController<? extends Activity> controller = stack.remove(index);
		int requestCode = requestCodes.remove(index);
		Activity activity = controller.get();
		// Taken after the removal: the index equals the new size only if the activity was last.
		boolean wasTop = index == stack.size();
		if (wasTop) controller.pause().stop();
		controller.destroy();
		if (wasTop && !stack.isEmpty()) {
			// A result goes back only if the finished activity was started for one. The new top
			// then restarts and resumes.
			if (requestCode >= 0) {
				shadowOf(top().get()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
			}
			top().restart().resume();
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		// A service already running, matched by class name, gets another startCommand rather than
		// a second instance.
		for (ServiceController<? extends Service> running : services) {
			if (running.get().getClass().getName().equals(name)) {
				running.withIntent(intent).startCommand(0, 1);
				return;
			}
		}
		ServiceController<? extends Service> controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent);
		services.add(controller);
		controller.create().startCommand(0, 1);
	}

	private ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	private int id(String name) {
		// The prefix "android:" is eight characters long. An unprefixed name tries the app's ids,
		// then the platform's. A result of 0 means a text search.
		if (name.startsWith("android:")) return app.getResources().getIdentifier(name.substring(8), "id", "android");
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
	}

	private Dialog topDialog() {
		// Only the latest dialog is considered.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The view with that id name, or else showing that text, in the topmost window that has one. */
	private View find(String what) {
		List<View> roots = windows();
		int id = id(what);
		for (int i = roots.size() - 1; i >= 0; i--) {
			View view = id != 0 ? withId(roots.get(i), id) : withText(roots.get(i), what);
			if (view != null && view.isShown()) return view;
		}
		throw new AssertionError("nothing on screen is " + what);
	}

	/** The first shown view with that id (a list repeats ids in its cells, some of them hidden). */
	private static View withId(View view, int id) {
		// A hidden subtree is skipped whole.
		if (!view.isShown()) return null;
		if (view.getId() == id) return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = withId(group.getChildAt(i), id);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static View withText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
			View clickable = view;
			// The climb stops below an AdapterView so that click turns a list cell into an item
			// click. With no clickable ancestor, the text view itself is returned.
			while (!clickable.isClickable() && clickable.getParent() instanceof View && !(clickable.getParent() instanceof AdapterView)) {
				clickable = (View) clickable.getParent();
			}
			return clickable.isClickable() ? clickable : view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = withText(group.getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** A finger's swipe over the list on screen: two thirds of its height, up shows what is below. */
	private static void scrollLists(View view, int direction) {
		if (!view.isShown()) return;
		if (view instanceof AbsListView) {
			((AbsListView) view).scrollListBy(direction * view.getHeight() * 2 / 3);
			return;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) scrollLists(group.getChildAt(i), direction);
		}
	}

	private static List<View> windows() {
		List<View> roots = new ArrayList<>();
		// The roots are in the order their windows were added. Only those shown are kept.
		for (Object view : (List<?>) ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews")) {
			if (((View) view).isShown()) roots.add((View) view);
		}
		return roots;
	}

	/** Prints the texts on screen and writes the screenshot. */
	private void show(String step) throws Exception {
		ShadowLooper.idleMainLooper();
		System.out.println("=== " + step + "  [" + (stack.isEmpty() ? "no activity" : top().get().getClass().getSimpleName()) + "]");
		DisplayMetrics metrics = app.getResources().getDisplayMetrics();
		Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// A view that changes itself while it draws (IconView) shows it in the next frame, as on a phone.
		for (View root : windows()) {
			root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
		}
		// Black fills the areas that no window covers.
		canvas.drawColor(Color.BLACK);
		for (View root : windows()) {
			List<String> texts = new ArrayList<>();
			texts(root, texts);
			System.out.println("  " + String.join(" | ", texts));
			int[] at = new int[2];
			root.getLocationOnScreen(at);
			canvas.save();
			// Each window is drawn at its place on the screen.
			canvas.translate(at[0], at[1]);
			root.draw(canvas);
			canvas.restore();
		}
		// What drawing posts (a drawer marks itself open) runs before the next step, as on a phone.
		ShadowLooper.idleMainLooper();
		for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			System.out.println("  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		// Files are numbered 00.png, 01.png and so on. From the hundredth on the number has three
		// digits.
		File file = new File(shots, String.format("%02d.png", shot++));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  screenshot: " + file);
	}

	/** The typed text with {sms} (the whole code) and {sms:N} (its Nth digit) filled in. */
	private String sms(String text) throws Exception {
		if (!text.contains("{sms")) return text;
		String code = smsCode();
		// For example, with the code 482913, {sms:3} is "2". A placeholder past the code's length
		// is left as typed. With no code found, {sms} becomes empty.
		for (int i = 1; i <= code.length(); i++) text = text.replace("{sms:" + i + "}", code.substring(i - 1, i));
		return text.replace("{sms}", code);
	}

	private String smsCode() throws Exception {
		List<String> lines = Files.readAllLines(new File(app.getFilesDir(), "private/sms.txt").toPath(), StandardCharsets.UTF_8);
		// The first standalone six-digit run on the last line is the code. An empty file throws
		// here.
		Matcher code = Pattern.compile("\\b\\d{6}\\b").matcher(lines.get(lines.size() - 1));
		return code.find() ? code.group() : "";
	}

	private static void texts(View view, List<String> out) {
		texts(view, out, true);
	}

	private static void texts(View view, List<String> out, boolean shownOnly) {
		if (shownOnly && !view.isShown()) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// An empty field shows its hint. Newlines are flattened so each text prints on one
			// line.
			if (text.length() == 0) text = ((TextView) view).getHint();
			if (text != null && text.length() > 0) out.add(text.toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out, shownOnly);
		}
	}
}
