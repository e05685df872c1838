package com.raltevex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.bluetooth.CallController;
import app.group.GroupManager;
import app.messaging.EventBus;
import app.util2.FileUtils;

import com.raltevex.mainapp.MainApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Test fixture: registers this phone with the core by the bus commands that onboarding sends, so that a test of
 * another screen starts from a registered user (StartActivity then opens the main screen).
 */
public final class TestAccount {

	/**
	 * Italian number in international form. register sends the prefix 39 separately, and
	 * RegistrationTest expects the phone confirmation dialog to show exactly this string.
	 */
	public static final String PHONE = "+393471234599";

	/** The bus, its core and the model are process-wide: each test starts with new ones. */
	public static void startOver() {
		EventBus.instance = null;
		GroupManager.instance = null;
		CallController.instance = null;
		// The model is built again at once, so the next register or screen finds one.
		GroupManager.getInstance();
	}

	public static void register(String nick) throws Exception {
		File base = RuntimeEnvironment.getApplication().getFilesDir();
		File folder = new File(base, "private");
		// The private folder must exist before its path goes out in 801, because smsCode reads
		// sms.txt from it.
		folder.mkdirs();
		GroupManager.getInstance();
		EventBus bus = EventBus.getInstance();
		// Each of the three paths ends with a separator.
		bus.send(801, 0, 0, new JSONObject().put("public", base + "/public/").put("private", folder + "/")
				.put("temporary", base + "/temporary/").toString());
		MainApp.instance.sendDeviceInfo(true);
		MainApp.instance.sendDeviceInfo(false);
		bus.send(5091, 0, 0, new JSONObject().put("phone", PHONE).put("prefix", 39)
				.put("hash", FileUtils.computeHash(PHONE.length(), PHONE)).toString());
		bus.send(50912, smsCode(folder), 0, null);
		bus.send(201, 0, 0, new JSONObject().put("nick", nick).put("lang", 0).put("type", 1).put("headset", 0).toString());
		// Runs what the commands queued on the main looper, so the user is registered in the model
		// when this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The code in the last message that the SMS stand-in sent. */
	public static int smsCode(File folder) throws Exception {
		// Only the last line is read, so after a resend the newest code is returned. An empty file
		// makes get(-1) throw.
		List<String> lines = Files.readAllLines(new File(folder, "sms.txt").toPath(), StandardCharsets.UTF_8);
		// The word boundaries keep a longer digit run from matching as a code.
		Matcher code = Pattern.compile("\\b\\d{6}\\b").matcher(lines.get(lines.size() - 1));
		// If the line holds no six-digit run, group() throws IllegalStateException.
		code.find();
		return Integer.parseInt(code.group());
	}
}
