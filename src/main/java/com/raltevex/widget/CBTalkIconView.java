/*
 * Shows a photo with rounded corners by laying a mask over it. The mask is a bitmap filled with
 * backgroundColor that has a rounded rectangle cleared out of it. The mask is built on the first
 * draw that has an image and a laid-out size. Clicks go to ActionClickListener with code 6.
 */
package com.raltevex.widget;

import app.devices.ActionClickListener;

import app.scheduling.Constants;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raltevex.R;

public class CBTalkIconView extends RelativeLayout {

    public static final int DEFAULT_TALK = 0;

    public int backgroundColor;
    public final ImageView maskView;
    public final Paint maskPaint;
    public final ImageView photoView;

    /**
     * Built once and reused; changes to size, backgroundColor or cornerRadius after it exists do
     * not alter it.
     */
    public Bitmap maskBitmap;
    /**
     * Twelve dp, converted to pixels once at construction.
     */
    public int cornerRadius = Constants.dpToPx(12);
    public boolean hasImage;


    public CBTalkIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.cb_talk_icon_view, this);

        photoView = findViewById(R.id.cb_talk_icon_photo);
        maskView = findViewById(R.id.cb_talk_icon_mask);
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setColor(Color.TRANSPARENT);
        // CLEAR erases whatever the paint covers, so the rounded rectangle punches a transparent
        // hole; the paint color has no effect under this mode.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        setOnClickListener(new ActionClickListener(this, 6));
    }

    public final void setImage(Bitmap image) {
        // A null image is ignored, so once set, hasImage never returns to false.
        if (image != null) {
            hasImage = true;
            photoView.setImageBitmap(image);
        }
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (hasImage) {
            int width = maskView.getWidth();
            int height = maskView.getHeight();

            // Width and height are 0 before layout; the build waits, and until then the mask view
            // gets a null bitmap.
            if (maskBitmap == null && width > 0 && height > 0) {
                maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas maskCanvas = new Canvas(maskBitmap);
                maskCanvas.drawColor(backgroundColor);
                maskCanvas.drawRoundRect(0, 0, width, height, cornerRadius, cornerRadius, maskPaint);
            }

            maskView.setImageBitmap(maskBitmap);

        } else {
            maskView.setImageBitmap(null);
        }
    }

}
