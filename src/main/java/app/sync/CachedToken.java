/*
 * Holds a token together with the app version and timestamp it was saved with. It rebuilds one
 * from a saved string that is either a JSON object or a bare token.
 */
package app.sync;

import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class CachedToken {

    /**
     * Seven days, which is 604,800,000 milliseconds.
     */
    public static final long EXPIRY_MILLIS = TimeUnit.DAYS.toMillis(7L);
    public static final int SCHEMA_VERSION = 0;
    public final String token;
    public final String appVersion;
    public final long timestamp;

    public CachedToken(String token, String appVersion, long timestamp) {
        this.token = token;
        this.appVersion = appVersion;
        this.timestamp = timestamp;
    }

    /**
     * Returns null for empty input, or for JSON that lacks any of the three keys. Text that does
     * not start with a brace becomes a bare token with a null version and timestamp 0.
     */
    public static CachedToken parse(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        if (!str.startsWith("{")) {
            return new CachedToken(str, null, 0L);
        }
        try {
            JSONObject jsonObject = new JSONObject(str);
            return new CachedToken(jsonObject.getString("token"), jsonObject.getString("appVersion"), jsonObject.getLong("timestamp"));
        } catch (JSONException e) {
            e.toString();
            return null;
        }
    }
}
