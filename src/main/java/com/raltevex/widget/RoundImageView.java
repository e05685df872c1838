/*
 * ImageView that clips its drawing to a rectangle with 12dp rounded corners.
 */
package com.raltevex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.scheduling.Constants;

public class RoundImageView extends ImageView {

    /**
     * Converted once when the class loads, so it uses the display density at that time.
     */
    public static final float cornerRadius = Constants.dpToPx(12);

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onDraw(Canvas canvas) {

        // Rounds the image corners.
        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), cornerRadius, cornerRadius, Path.Direction.CW);
        // The clip is set before super.onDraw, so the image is drawn only inside the rounded
        // shape.
        canvas.clipPath(path);

        super.onDraw(canvas);
    }
}
