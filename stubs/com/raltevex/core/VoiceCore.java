// Stand-in for the voice and signalling core behind EventBus (the native engine and the operator's
// push-to-talk server): one in-process core that keeps real state and computes every answer from it.
package com.raltevex.core;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;

import app.util2.FileUtils;

/**
 * Commands come in as (code, arg1, arg2, json); events go out through {@link Events}, the same code
 * answering a command. arg2 of an answer is 0 on success, else ERROR_REFUSED (not allowed, wrong
 * code, bad hash), ERROR_GONE (no such channel or user) or ERROR_NO_ACCOUNT.
 *
 * The state (account, channels, memberships, own position, uploaded phone book, settings) is kept
 * in core.json in the private folder that command 801 names. Other people are the directory, read
 * from directory.json next to this class on the class path.
 */
public final class VoiceCore {

    public interface Events {
        void onEvent(int code, int arg1, int arg2, String json);
    }

    public static final int ERROR_REFUSED = 1;
    public static final int ERROR_GONE = 2;
    public static final int ERROR_NO_ACCOUNT = 3;

    /** Onboarding steps the core hands out; 0 is a ready account. */
    static final int STEP_TERMS = 2, STEP_PERMISSIONS = 3, STEP_EMAIL = 4, STEP_CODE = 7, STEP_PROFILE = 8;

    /** Seconds between two SMS to the same number. */
    static final int SMS_RETRY = 60;

    static final long ECHO_CHANNEL = 1;

    final Events events;
    final JSONArray directory;
    final SecureRandom random = new SecureRandom();

    File folder;
    JSONObject state = new JSONObject();

    /** Who holds the floor (0 nobody), in which channel (0 = a private call) and with whom. */
    long speaker, floorChannel, floorUser;
    boolean positionsOn;
    /** Another directory user whose command is being handled (see {@link #commandAs}); 0 is this device's user. */
    long actor;

    public VoiceCore(Events events) {
        this.events = events;
        this.directory = readDirectory();
    }

    public synchronized void command(int code, int arg1, int arg2, String json) {
        try {
            JSONObject in = json != null && json.startsWith("{") ? new JSONObject(json) : new JSONObject();
            switch (code) {
                case 801: openFolder(in.getString("private")); break;
                case 8913: start(); break;
                case 100: register(in); break;
                case 101: goOffline(); break;
                case 5091: verify(in); break;
                case 50913: resendSms(); break;
                case 50912: checkCode(arg1); break;
                case 201: storeProfile(code, in); break;
                case 5505: storeProfile(code, in); break;
                case 10000: deleteAccount(); break;
                case 400: storeContacts(in); break;
                case 1610: emit(400, 0, 0, users()); break;
                case 500: emit(500, 0, 0, channelList()); break;
                case 6802: if (arg1 == 1) emit(500, 0, 0, channelList()); break;
                case 501: select(arg1); break;
                case 8909: leaveCurrent(arg1); break;
                case 502: createChannel(in); break;
                case 503: case 504: case 506: case 507: case 508: case 509: case 5509: case 8912:
                    changeChannel(code, in);
                    break;
                case 5092: channelInfo(in.getLong("groupid")); break;
                case 300: takeFloor(arg1, actor != 0 ? in.getLong("groupid") : state.optLong("current", ECHO_CHANNEL)); break;
                case 301: releaseFloor(); break;
                case 600: storePosition(in); break;
                case 6062: positionsOn = arg1 == 1; if (positionsOn) emit(6062, 0, 0, positions()); break;
                default: storeSetting(code, arg1, json); break;
            }
        } catch (JSONException e) {
            Log.w("core", "command " + code + ": " + e.getMessage());
            emit(code, 0, ERROR_REFUSED, null);
        }
    }

    /**
     * A channel command (502 to 509, 5509, 8912) or a floor command (300 with the channel's "groupid", 301) that
     * another directory user sends from his own phone, under the same rules. This device hears only what changed
     * for it: its channel list and users, and who talks in its current channel.
     */
    public synchronized void commandAs(long user, int code, String json) throws JSONException {
        boolean channelCommand = code >= 502 && code <= 509 && code != 505 || code == 5509 || code == 8912;
        boolean floorCommand = code == 300 || code == 301;
        if (user(user) == null || !channelCommand && !floorCommand) return;
        long heldIn = speaker == user ? floorChannel : -1;
        actor = user;
        try {
            command(code, 0, 0, json);
        } finally {
            actor = 0;
        }
        if (floorCommand) {
            long current = state.optLong("current", ECHO_CHANNEL);
            if (online() && speaker == user && floorChannel == current) emit(300, 3, 0, floor());
            else if (online() && speaker == 0 && heldIn == current) emit(300, 2, 0, null);
            return;
        }
        boolean moved = backToEcho();
        save();
        emit(500, 0, 0, channelList());
        emit(400, 0, 0, users());
        if (moved) emit(501, (int) ECHO_CHANNEL, 0, null);
    }

    // ---- storage ----

    void openFolder(String path) throws JSONException {
        // Another folder is another install: it starts from its own file, or from nothing but the settings.
        if (folder != null && !folder.equals(new File(path))) {
            state = new JSONObject().putOpt("settings", state.optJSONObject("settings"));
        }
        folder = new File(path);
        File file = new File(folder, "core.json");
        JSONObject settings = state.optJSONObject("settings");
        if (file.exists()) {
            try {
                state = new JSONObject(readText(new FileInputStream(file)));
            } catch (IOException e) {
                Log.w("core", "cannot read " + file + ": " + e.getMessage());
            }
        }
        // Settings sent before the folder was known are kept over the stored ones.
        if (settings != null) {
            JSONObject stored = settings(state);
            for (java.util.Iterator<String> it = settings.keys(); it.hasNext(); ) {
                String key = it.next();
                stored.put(key, settings.get(key));
            }
        }
        save();
    }

    void save() {
        if (folder == null) return;
        try (FileOutputStream out = new FileOutputStream(new File(folder, "core.json"))) {
            out.write(state.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            Log.w("core", "cannot save: " + e.getMessage());
        }
    }

    static String readText(InputStream in) {
        try (InputStream stream = in) {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            return bytes.toString("UTF-8");
        } catch (IOException e) {
            return "{}";
        }
    }

    static JSONArray readDirectory() {
        InputStream in = VoiceCore.class.getResourceAsStream("directory.json");
        if (in == null) {
            Log.w("core", "directory.json is not on the class path: nobody else is known");
            return new JSONArray();
        }
        try {
            return new JSONObject(readText(in)).getJSONArray("users");
        } catch (JSONException e) {
            throw new IllegalStateException("directory.json: " + e.getMessage());
        }
    }

    static JSONObject settings(JSONObject state) throws JSONException {
        if (!state.has("settings")) state.put("settings", new JSONObject());
        return state.getJSONObject("settings");
    }

    void storeSetting(int code, int arg1, String json) throws JSONException {
        settings(state).put(String.valueOf(code), json != null ? json : String.valueOf(arg1));
        save();
    }

    // ---- account and onboarding ----

    JSONObject account() {
        return state.optJSONObject("account");
    }

    int step() {
        JSONObject account = account();
        return account == null ? STEP_TERMS : account.optInt("step", STEP_TERMS);
    }

    long me() {
        if (actor != 0) return actor;
        JSONObject account = account();
        return account == null ? 0 : account.optLong("userid");
    }

    boolean online() {
        if (actor != 0) return user(actor).optInt("online") == 1;
        JSONObject account = account();
        return account != null && account.optBoolean("online");
    }

    void setStep(int step) throws JSONException {
        account().put("step", step);
        save();
    }

    void start() throws JSONException {
        int step = step();
        if (step == 0) {
            emit(8913, 0, 0, null);
            emit(100, 0, 0, profile());
            goOnline();
        } else {
            emit(8913, step, 0, step == STEP_CODE ? smsTimes() : null);
        }
    }

    /** 100: the device registers (with the terms accepted) and moves on, or goes online when ready. */
    void register(JSONObject in) throws JSONException {
        JSONObject account = account();
        if (account == null) {
            if (in.optInt("regulation_accepted") != 1) {
                emit(100, STEP_TERMS, ERROR_NO_ACCOUNT, null);
                return;
            }
            account = new JSONObject();
            account.put("userid", newUserId());
            account.put("step", STEP_PERMISSIONS);
            state.put("account", account);
            state.put("current", ECHO_CHANNEL);
        } else if (step() == STEP_PERMISSIONS) {
            account.put("step", STEP_EMAIL);
        }
        account.put("deviceid", in.optString("deviceid"));
        save();

        emit(100, step(), 0, profile());
        if (step() == 0) goOnline();
    }

    long newUserId() {
        long max = ECHO_CHANNEL;
        for (int i = 0; i < directory.length(); i++) {
            max = Math.max(max, directory.optJSONObject(i).optLong("id"));
        }
        return max + 1;
    }

    /** 5091: the number's hash must be the one the app computes; then the SMS goes out. */
    void verify(JSONObject in) throws JSONException {
        String phone = in.getString("phone");
        if (account() == null) {
            emit(5091, 0, ERROR_NO_ACCOUNT, null);
        } else if (!String.valueOf(FileUtils.computeHash(phone.length(), phone)).equals(in.optString("hash"))) {
            emit(5091, 0, ERROR_REFUSED, null);
        } else {
            account().put("phone", phone);
            account().put("prefix", in.optInt("prefix"));
            account().put("code", 100000 + random.nextInt(900000));
            sendSms();
            setStep(STEP_CODE);
            emit(5091, STEP_CODE, 0, smsTimes());
        }
    }

    void resendSms() throws JSONException {
        if (step() != STEP_CODE) {
            emit(50913, 0, ERROR_REFUSED, null);
            return;
        }
        if (waitTime() == 0) sendSms();
        emit(50913, STEP_CODE, 0, smsTimes());
    }

    void checkCode(int code) throws JSONException {
        if (step() == STEP_CODE && account().optInt("code") == code) {
            account().remove("code");
            setStep(STEP_PROFILE);
            emit(50912, STEP_PROFILE, 0, null);
        } else {
            emit(50912, step(), ERROR_REFUSED, null);
        }
    }

    /** The SMS gateway: the message it would send goes to the log and to sms.txt. */
    void sendSms() throws JSONException {
        String text = String.format("To %s: %06d is your verification code.",
                account().getString("phone"), account().getInt("code"));
        account().put("smssent", System.currentTimeMillis());
        Log.i("sms", text);
        if (folder != null) {
            try (FileWriter out = new FileWriter(new File(folder, "sms.txt"), true)) {
                out.write(text + "\n");
            } catch (IOException e) {
                Log.w("core", "cannot write sms.txt: " + e.getMessage());
            }
        }
        save();
    }

    int waitTime() {
        long passed = (System.currentTimeMillis() - account().optLong("smssent")) / 1000;
        return (int) Math.max(0, SMS_RETRY - passed);
    }

    String smsTimes() throws JSONException {
        return new JSONObject().put("retrytime", SMS_RETRY).put("waittime", waitTime()).toString();
    }

    /** 201 and 5505: the profile; the first profile ends onboarding. */
    void storeProfile(int code, JSONObject in) throws JSONException {
        JSONObject account = account();
        if (account == null || step() != 0 && step() != STEP_PROFILE) {
            emit(code, 0, ERROR_NO_ACCOUNT, null);
            return;
        }
        String[] keys = {"nick", "lang", "type", "headset", "email", "promo", "icon"};
        for (String key : keys) {
            if (in.has(key)) account.put(key, in.get(key));
        }
        boolean done = code == 201 && step() == STEP_PROFILE;
        if (done) account.put("step", 0);
        save();

        emit(code, 0, 0, profile());
        if (done) goOnline();
    }

    String profile() throws JSONException {
        JSONObject account = account();
        JSONObject out = new JSONObject();
        out.put("userid", account.getLong("userid"));
        out.put("nick", account.optString("nick"));
        out.put("lang", account.optInt("lang"));
        out.put("type", account.optInt("type"));
        out.put("headset", account.optInt("headset"));
        out.put("email", account.optString("email"));
        out.put("promo", account.optInt("promo"));
        out.put("icon", account.optString("icon"));
        return out.toString();
    }

    void goOnline() throws JSONException {
        account().put("online", true);
        save();
        emit(300, speaker != 0 ? 3 : 2, 0, speaker != 0 ? floor() : null);
        emit(400, 0, 0, users());
        emit(500, 0, 0, channelList());
        emit(501, (int) state.optLong("current", ECHO_CHANNEL), 0, null);
    }

    void goOffline() throws JSONException {
        if (account() == null) return;
        speaker = 0;
        account().put("online", false);
        save();
        emit(300, 4, 0, null);
    }

    /** 10000: the account, its channels and its memberships go; onboarding starts again. */
    void deleteAccount() throws JSONException {
        long me = me();
        JSONArray channels = channels();
        for (int i = channels.length() - 1; i >= 0; i--) {
            JSONObject channel = channels.getJSONObject(i);
            removeMember(channel, me);
            if (channel.getLong("owner") == me) channels.remove(i);
        }
        speaker = 0;
        state.remove("account");
        state.remove("contacts");
        state.remove("current");
        save();
        emit(10000, 0, 0, null);
        emit(300, 4, 0, null);
        emit(8913, STEP_TERMS, 0, null);
    }

    // ---- the directory and the phone book ----

    void storeContacts(JSONObject in) throws JSONException {
        state.put("contacts", in.optJSONArray("list"));
        save();
        emit(400, 0, 0, users());
    }

    static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    JSONObject user(long id) {
        for (int i = 0; i < directory.length(); i++) {
            if (directory.optJSONObject(i).optLong("id") == id) return directory.optJSONObject(i);
        }
        return null;
    }

    /** USERS: the directory users in the uploaded phone book, and those who share a channel. */
    String users() throws JSONException {
        JSONArray contacts = state.optJSONArray("contacts");
        JSONArray list = new JSONArray();
        for (int i = 0; i < directory.length(); i++) {
            JSONObject user = directory.getJSONObject(i);
            String phone = user.getString("phone");
            String hash = String.valueOf(FileUtils.computeHash(phone.length(), phone));
            String label = null;
            for (int j = 0; contacts != null && j < contacts.length(); j++) {
                if (hash.equals(contacts.getJSONArray(j).optString(1))) label = contacts.getJSONArray(j).getString(0);
            }
            if (label == null && !sharesChannel(user.getLong("id"))) continue;

            int online = user.optInt("online");
            list.put(new JSONArray()
                    .put(user.getLong("id"))
                    .put(label != null ? label : encode(user.getString("name")))
                    .put(encode(user.getString("name")))
                    .put(online)
                    .put(0)
                    // 2: free for a private call.
                    .put(online == 1 && floorUser != user.getLong("id") ? 2 : 0)
                    .put(label != null ? 1 : 0)
                    .put(0));
        }
        return new JSONObject().put("list", list).toString();
    }

    boolean sharesChannel(long userId) throws JSONException {
        JSONArray channels = channels();
        for (int i = 0; i < channels.length(); i++) {
            if (member(channels.getJSONObject(i), me()) != null && member(channels.getJSONObject(i), userId) != null) {
                return true;
            }
        }
        return false;
    }

    // ---- channels ----

    JSONArray channels() throws JSONException {
        if (!state.has("channels")) state.put("channels", new JSONArray());
        return state.getJSONArray("channels");
    }

    JSONObject channel(long id) throws JSONException {
        JSONArray channels = channels();
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).getLong("id") == id) return channels.getJSONObject(i);
        }
        return null;
    }

    /** Channel 1, the echo test channel: everybody's, owned by nobody. */
    JSONObject echoChannel() throws JSONException {
        JSONObject echo = newChannel(ECHO_CHANNEL, encode("Echo"), 0);
        echo.getJSONArray("members").put(new JSONArray().put(me()).put(0));
        return echo;
    }

    static JSONObject newChannel(long id, String name, long owner) throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("owner", owner)
                .put("suspended", 0).put("public", 0).put("public_invite", 0).put("priority", 0)
                .put("icon", "").put("members", new JSONArray());
    }

    static JSONArray member(JSONObject channel, long userId) throws JSONException {
        JSONArray members = channel.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONArray(i).getLong(0) == userId) return members.getJSONArray(i);
        }
        return null;
    }

    static void removeMember(JSONObject channel, long userId) throws JSONException {
        JSONArray members = channel.getJSONArray("members");
        for (int i = members.length() - 1; i >= 0; i--) {
            if (members.getJSONArray(i).getLong(0) == userId) members.remove(i);
        }
    }

    /** A user may change a channel he owns, or a public one he is an unsuspended member of. */
    boolean mayManage(JSONObject channel, long target) throws JSONException {
        JSONArray self = member(channel, me());
        if (self == null || self.getInt(1) == 1) return false;
        if (channel.getLong("owner") == me()) return true;
        return channel.getInt("suspended") == 0 && channel.getInt("public") == 1 && target != channel.getLong("owner");
    }

    /** CHANNELS: the echo channel and every channel this user is a member of. */
    String channelList() throws JSONException {
        JSONArray list = new JSONArray().put(echoChannel());
        JSONArray channels = channels();
        for (int i = 0; i < channels.length(); i++) {
            if (member(channels.getJSONObject(i), me()) != null) list.put(channels.getJSONObject(i));
        }
        return new JSONObject().put("channels", list).toString();
    }

    void channelInfo(long id) throws JSONException {
        JSONObject channel = id == ECHO_CHANNEL ? echoChannel() : channel(id);
        if (channel == null || member(channel, me()) == null) {
            emit(5092, (int) id, ERROR_GONE, null);
        } else {
            emit(5092, (int) id, 0, channel.toString());
        }
    }

    void select(long id) throws JSONException {
        JSONObject channel = id == ECHO_CHANNEL ? echoChannel() : channel(id);
        JSONArray self = channel == null ? null : member(channel, me());
        long current = state.optLong("current", ECHO_CHANNEL);
        if (self == null) {
            emit(501, (int) current, ERROR_GONE, null);
        } else if (self.getInt(1) == 1 || channel.getInt("suspended") == 1) {
            emit(501, (int) current, ERROR_REFUSED, null);
        } else {
            state.put("current", id);
            save();
            emit(501, (int) id, 0, null);
            if (positionsOn) emit(6062, 0, 0, positions());
        }
    }

    /** 8909: leaving the current channel goes back to channel 1, which stands for "no channel". */
    void leaveCurrent(long id) throws JSONException {
        if (id == state.optLong("current", ECHO_CHANNEL)) {
            if (speaker == me() && floorChannel == id) {
                // The floor goes with the channel.
                speaker = 0;
                emit(300, 2, 0, null);
            }
            state.put("current", ECHO_CHANNEL);
            save();
        }
        emit(501, (int) state.optLong("current", ECHO_CHANNEL), 0, null);
    }

    void createChannel(JSONObject in) throws JSONException {
        String name = in.optString("name");
        if (account() == null || step() != 0) {
            emit(502, 0, ERROR_NO_ACCOUNT, null);
            return;
        }
        if (name.isEmpty()) {
            emit(502, 0, ERROR_REFUSED, null);
            return;
        }
        long id = Math.max(state.optLong("nextchannel", 2), 2);
        state.put("nextchannel", id + 1);
        JSONObject channel = newChannel(id, name, me());
        channel.put("icon", in.optString("icon"));
        channel.getJSONArray("members").put(new JSONArray().put(me()).put(0));
        addMembers(channel, in.optJSONArray("addid"));
        channels().put(channel);
        save();
        emit(502, (int) id, 0, null);
        emit(500, 0, 0, channelList());
        emit(400, 0, 0, users());
    }

    void addMembers(JSONObject channel, JSONArray ids) throws JSONException {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            long id = ids.getLong(i);
            if (member(channel, id) == null && (id == me() || id == account().optLong("userid") || user(id) != null)) {
                channel.getJSONArray("members").put(new JSONArray().put(id).put(0));
            }
        }
    }

    /** 503, 504, 506, 507, 508, 509, 5509, 8912: the change, if this user may make it. */
    void changeChannel(int code, JSONObject in) throws JSONException {
        long id = in.getLong("groupid");
        JSONObject channel = channel(id);
        if (channel == null || member(channel, me()) == null) {
            emit(code, (int) id, ERROR_GONE, null);
            return;
        }
        boolean owner = channel.getLong("owner") == me();
        boolean allowed;
        switch (code) {
            case 503:
                allowed = owner;
                if (allowed) channels().remove(indexOf(id));
                break;
            case 504:
                allowed = mayManage(channel, 0) && !in.optString("name").isEmpty();
                if (allowed) channel.put("name", in.getString("name"));
                break;
            case 5509:
                allowed = mayManage(channel, 0);
                if (allowed) channel.put("icon", in.optString("icon"));
                break;
            case 506: {
                // The list is the whole new membership; the owner always stays.
                JSONArray ids = in.optJSONArray("addid");
                allowed = mayManage(channel, 0) && ids != null;
                if (allowed) {
                    JSONArray members = channel.getJSONArray("members");
                    for (int i = members.length() - 1; i >= 0; i--) {
                        long member = members.getJSONArray(i).getLong(0);
                        boolean kept = member == channel.getLong("owner");
                        for (int j = 0; j < ids.length(); j++) kept |= ids.getLong(j) == member;
                        if (!kept) members.remove(i);
                    }
                    addMembers(channel, ids);
                }
                break;
            }
            case 507: {
                long target = in.getLong("removeid");
                allowed = target == me() || mayManage(channel, target);
                if (allowed) {
                    // The owner leaving ends the channel.
                    if (target == channel.getLong("owner")) channels().remove(indexOf(id));
                    else removeMember(channel, target);
                }
                break;
            }
            case 508:
                allowed = owner;
                if (allowed) {
                    channel.put("suspended", in.optInt("suspended"));
                    channel.put("public", in.optInt("public"));
                }
                break;
            case 509: {
                long target = in.getLong("userid");
                JSONArray member = member(channel, target);
                allowed = member != null && target != me() && mayManage(channel, target);
                if (allowed) member.put(1, in.optInt("suspended"));
                break;
            }
            default: // 8912
                allowed = owner;
                if (allowed) {
                    if (in.has("public_invite")) channel.put("public_invite", in.optBoolean("public_invite") ? 1 : 0);
                    if (in.has("priority")) channel.put("priority", in.optBoolean("priority") ? 1 : 0);
                }
                break;
        }
        if (!allowed) {
            emit(code, (int) id, ERROR_REFUSED, null);
            return;
        }

        boolean moved = actor == 0 && backToEcho();
        save();

        emit(code, (int) id, 0, null);
        emit(500, 0, 0, channelList());
        if (code == 506 || code == 507) emit(400, 0, 0, users());
        if (moved) emit(501, (int) ECHO_CHANNEL, 0, null);
    }

    /** The current channel must still take this device's user as select() does, else he is back in channel 1. */
    boolean backToEcho() throws JSONException {
        long current = state.optLong("current", ECHO_CHANNEL);
        JSONObject now = channel(current);
        JSONArray self = now == null ? null : member(now, me());
        boolean moved = current != ECHO_CHANNEL && (self == null || self.getInt(1) == 1 || now.getInt("suspended") == 1);
        if (moved) state.put("current", ECHO_CHANNEL);
        return moved;
    }

    int indexOf(long id) throws JSONException {
        JSONArray channels = channels();
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).getLong("id") == id) return i;
        }
        return -1;
    }

    // ---- the floor ----

    String floor() throws JSONException {
        JSONObject talk = new JSONObject().put("speaker", speaker).put("channel", floorChannel);
        if (floorChannel == 0) talk.put("user", floorUser);
        return talk.toString();
    }

    /** 300: arg1 0 talks in the channel (the current one), a user id calls that user alone. */
    void takeFloor(long target, long current) throws JSONException {
        JSONObject channel = current == ECHO_CHANNEL ? echoChannel() : channel(current);
        JSONArray self = channel == null ? null : member(channel, me());
        int error = 0;
        if (!online()) {
            error = ERROR_NO_ACCOUNT;
        } else if (speaker != 0 && speaker != me()) {
            error = ERROR_REFUSED;
        } else if (target != 0) {
            JSONObject user = user(target);
            if (user == null) error = ERROR_GONE;
            else if (user.optInt("online") != 1) error = ERROR_REFUSED;
        } else if (self == null) {
            error = ERROR_GONE;
        } else if (self.getInt(1) == 1 || channel.getInt("suspended") == 1) {
            error = ERROR_REFUSED;
        }
        if (error != 0) {
            emit(300, online() ? (speaker != 0 ? 3 : 2) : 4, error, speaker != 0 ? floor() : null);
            return;
        }
        speaker = me();
        floorChannel = target != 0 ? 0 : current;
        floorUser = target;
        emit(300, 3, 0, floor());
    }

    void releaseFloor() {
        if (speaker == me() && speaker != 0) {
            speaker = 0;
            floorUser = 0;
            emit(300, 2, 0, null);
        }
    }

    // ---- positions ----

    void storePosition(JSONObject in) throws JSONException {
        state.put("lat", in.optDouble("lat", 0));
        state.put("lon", in.optDouble("lon", 0));
        save();
        if (positionsOn) emit(6062, 0, 0, positions());
    }

    /** POSITIONS of the current channel's members: the own one, the others' last known. */
    String positions() throws JSONException {
        long current = state.optLong("current", ECHO_CHANNEL);
        JSONObject channel = current == ECHO_CHANNEL ? null : channel(current);
        JSONArray list = new JSONArray();
        JSONArray members = channel == null ? new JSONArray() : channel.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            long id = members.getJSONArray(i).getLong(0);
            if (id == me()) {
                list.put(new JSONArray().put(id).put(state.optDouble("lat", 0)).put(state.optDouble("lon", 0))
                        .put(online() ? 1 : 0));
            } else if (user(id) != null) {
                JSONObject user = user(id);
                list.put(new JSONArray().put(id).put(user.optDouble("lat", 0)).put(user.optDouble("lon", 0))
                        .put(user.optInt("online")));
            }
        }
        return new JSONObject().put("channel", current).put("positions", list).toString();
    }

    void emit(int code, int arg1, int arg2, String json) {
        // Answers to another user's command go to his phone, not this one.
        if (actor == 0) events.onEvent(code, arg1, arg2, json);
    }
}
