/*
 * Draws a decibel scale once the settings fragment's view has been laid out and its sizes are
 * known. It renders three labelled vertical ticks into a bitmap the size of the scale container,
 * sets that bitmap as the container's background, then detaches itself so the drawing is not
 * repeated.
 */
package app.settings.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;

import app.scheduling.Constants;
import com.raltevex.mainapp.MainApp;

public final class DbScaleLayoutListener implements android.view.ViewTreeObserver.OnGlobalLayoutListener
{

    public final DualMikeSettingsFragment fragment;

    public DbScaleLayoutListener(DualMikeSettingsFragment dualMikeSettingsFragment)
    {
        fragment = dualMikeSettingsFragment;
    }

    // Once laid out, draws the -16dB / 0dB / +14dB scale as the background of the scale view.
    @Override
    public final void onGlobalLayout()
    {
        android.view.View view = fragment.getView();
        // With no view yet, the listener stays registered and runs again on the next layout pass.
        if(view == null)
        {
            return;
        }
        ViewGroup scaleView = (ViewGroup)view.findViewById(2131361989);
        scaleView.setPadding(0, Constants.dpToPx(10), 0, 0);
        int i = scaleView.getWidth();
        int j = scaleView.getHeight();
        Paint paint = new Paint();
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(3F);
        paint.setTextSize(MainApp.instance.getApplicationContext().getResources().getDisplayMetrics().density * 12F);
        Bitmap bitmap = Bitmap.createBitmap(i, j, android.graphics.Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);
        int k = Constants.dpToPx(6);
        int l = Constants.dpToPx(16);
        // i becomes the x of the right tick; k then equals i minus 168 dp, so the scale is always
        // 168 dp wide and aligned to the right. Taking one pixel per dp and a width of 322: i =
        // 300, k = 132.
        i = i - k - l;
        k = l * 2 + (i - Constants.dpToPx(200));
        // 0 dB lies 16/30 = 8/15 of the way from -16 to +14; in the example, 168 * 8 / 15 = 1344 /
        // 15 truncates to 89, giving 221.
        int middle = ((i - k) * 8) / 15 + k;
        // Ticks run from 20 dp below the top to 12 dp above the bottom, leaving space for the
        // labels above them.
        l = Constants.dpToPx(20);
        j = j - Constants.dpToPx(12);
        Rect rect = new Rect();
        paint.getTextBounds("-16dB", 0, 5, rect);
        // Subtracting the bounds' center x centers each label on its tick, and adding the absolute
        // center y puts the label's vertical middle 8 dp from the top.
        canvas.drawText("-16dB", (float)k - rect.exactCenterX(), (float)Constants.dpToPx(8) + Math.abs(rect.exactCenterY()), paint);
        canvas.drawLine(k, l, k, j, paint);
        paint.getTextBounds("0dB", 0, 3, rect);
        canvas.drawText("0dB", (float)middle - rect.exactCenterX(), (float)Constants.dpToPx(8) + Math.abs(rect.exactCenterY()), paint);
        canvas.drawLine(middle, l, middle, j, paint);
        paint.getTextBounds("+14dB", 0, 5, rect);
        canvas.drawText("+14dB", (float)i - rect.exactCenterX(), (float)Constants.dpToPx(8) + Math.abs(rect.exactCenterY()), paint);
        canvas.drawLine(i, l, i, j, paint);
        scaleView.setBackground(new BitmapDrawable(fragment.getResources(), bitmap));
        // After removal the scale is not redrawn, even if the container's size later changes.
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
