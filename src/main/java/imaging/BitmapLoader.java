package imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;

/**
 * Loads picked pictures for avatars and group icons and turns them into the Base64 text that
 * travels with the profile and channel messages (readers decode it with Base64.decode).
 */
public final class BitmapLoader {

    /** Longest side of a loaded picture; larger files are subsampled while decoding. */
    public static final int MAX_SIZE = 512;
    /** Side of the square avatar. */
    public static final int AVATAR_SIZE = 256;

    private BitmapLoader() {
    }

    /**
     * Decodes the file at path, subsampled so that neither side is much above MAX_SIZE. A missing
     * path or a file that is not a picture throws.
     */
    public static Bitmap loadBitmap(Context context, String path) throws FileNotFoundException {
        // A null path is rejected here, with the same exception as an unreadable file.
        if (path == null) throw new FileNotFoundException("no picture path");

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads only the size, without allocating pixels. An unreadable file leaves the sizes
        // non-positive, so the loop does not run and the decode below returns null.
        BitmapFactory.decodeFile(path, bounds);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Example: a 3000 px side gives 3000 / 2 = 1500 and 3000 / 4 = 750, both at least 512,
        // then 3000 / 8 = 375 stops, so the sample size is 4 and the side 750. The result stays
        // below 2 * MAX_SIZE.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_SIZE)
            options.inSampleSize *= 2;

        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) throw new FileNotFoundException("not a picture: " + path);
        return bitmap;
    }

    /**
     * Crops the middle square of the bitmap and scales it to AVATAR_SIZE.
     */
    public static Bitmap prepareAvatar(Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // The offsets centre the square: 800 x 600 gives side 600, x offset 100, y offset 0.
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        // Smaller pictures are scaled up to AVATAR_SIZE as well; filtering smooths the scaling.
        return Bitmap.createScaledBitmap(square, AVATAR_SIZE, AVATAR_SIZE, true);
    }

    /**
     * Compresses the bitmap as JPEG and returns it as Base64 text. A null bitmap throws.
     */
    public static String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90 drops any transparency.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // DEFAULT wraps lines every 76 characters; Base64.decode accepts the line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}
