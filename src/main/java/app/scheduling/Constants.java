package app.scheduling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.raltevex.mainapp.MainApp;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Shared static helpers: screen units, hex, receiver registration, icons and the text form that
 * names travel in (URL-encoded UTF-8).
 */
public final class Constants {

    /**
     * Indexed by a nibble, 0 to 15.
     */
    public static final char[] CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * Converts dp to pixels with the application's display density; 100 dp is 300 px at 3x.
     */
    public static int dpToPx(int dp) {
        float density = MainApp.instance.getResources().getDisplayMetrics().density;
        // Rounded to the nearest pixel: 1 dp at density 2.625 gives 3 px.
        return Math.round(dp * density);
    }

    /**
     * Two hex digits per byte, upper or lower case: "80c7" gives {0x80, 0xC7}.
     */
    public static byte[] hexToBytes(String hex) {
        // With an odd length the last character is ignored. A non-hex character gives digit -1 and
        // no exception.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            data[i] = (byte) ((high << 4) | low);
        }
        return data;
    }

    /**
     * Upper-case hex, two digits per byte.
     */
    public static String toHex(byte[] data) {
        char[] text = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The & 15 strips the byte's sign extension: 0xC7 >> 4 is -4, and & 15 makes it 12,
            // which is "C".
            text[i * 2] = CHARS[(data[i] >> 4) & 15];
            text[i * 2 + 1] = CHARS[data[i] & 15];
        }
        return new String(text);
    }

    /**
     * Registers for the app's own broadcasts and for system ones; from Android 13 the receiver is
     * not exported to other apps.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Text as it is sent to the server: cut to maxLen characters (-1 means no limit), then
     * URL-encoded.
     */
    public static String sanitize(int maxLen, String text) {
        // Length is counted in UTF-16 chars before encoding: maxLen 3 turns "ab cd" into "ab+",
        // because a space encodes as "+".
        if (maxLen >= 0 && text.length() > maxLen) {
            text = text.substring(0, maxLen);
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported in Java, so this return is never reached.
            return text;
        }
    }

    /**
     * Text as it came from the server, for display; null stays null.
     */
    public static String sanitize(String text) {
        return text == null ? null : decode(text);
    }

    /**
     * Undoes the URL encoding of server text; text that does not decode is returned as it is.
     */
    public static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    /**
     * Loads a drawable and draws it into a square bitmap of sizeDp.
     */
    public static Drawable loadDrawable(Context context, int drawableRes, int sizeDp) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        int size = dpToPx(sizeDp);
        // sizeDp 0 gives a size of 0, and createBitmap throws for it.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(new Canvas(bitmap));
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Name of the active network type, e.g. "WIFI" or "MOBILE", or "None" without a network.
     */
    public static String getConnectionType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info == null ? "None" : info.getTypeName();
    }

    /**
     * Deletes everything below dir, and dir itself when deleteDir is set.
     */
    public static void clearFolder(File dir, boolean deleteDir) {
        // listFiles gives null when dir is not a directory or cannot be read; then only dir itself
        // may be deleted.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Subfolders are always removed, whatever deleteDir says for the top one.
                    // Failed deletes are ignored.
                    clearFolder(file, true);
                } else {
                    file.delete();
                }
            }
        }
        if (deleteDir) {
            dir.delete();
        }
    }
}
