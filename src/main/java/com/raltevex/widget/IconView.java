/*
 * A round icon whose background and image are set from fields on each dispatchDraw. The setters
 * store a value and call invalidate, so changes appear on the next draw.
 */
package com.raltevex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.raltevex.R;

public class IconView extends RelativeLayout {

    public final RoundImageView background;
    public int color;
    public final RoundImageView imageView;
    public Bitmap image;
    public int iconRes;
    public int padding = 0;
    /**
     * Has no setter; after changing it directly a caller must invalidate the view for it to take
     * effect.
     */
    public boolean enabled = true;
    // False hides the icon, its background and image.
    public boolean showIcon = true;


    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.icon_view, this);

        background = findViewById(R.id.icon_view_background);
        imageView = findViewById(R.id.icon_view_image);
    }


    /* public */

    public final void setImage(Bitmap bitmap) {
        image = bitmap;
        invalidate();
    }

    public final void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public final void setIcon(int res, int padding) {
        this.padding = padding;
        iconRes = res;
        invalidate();
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (!enabled) {
            // Disabled wins over color; after that only white, green and red map to drawables, and
            // any other color keeps the previous background.
            background.setBackgroundResource(R.drawable.button_view_off);
        } else if (color == Color.WHITE) {
            background.setBackgroundResource(R.drawable.button_view_on);
        } else if (color == Color.GREEN) {
            background.setBackgroundResource(R.drawable.button_view_green);
        } else if (color == Color.RED) {
            background.setBackgroundResource(R.drawable.button_view_red);
        }

        // Without a bitmap the resource icon is tinted white, or the highlight color when
        // disabled, and padded. With a bitmap there is no tint and no padding.
        if (image == null) {
            int tint = enabled ? Color.WHITE : ButtonView.highlightColor;
            imageView.setColorFilter(tint);
            imageView.setImageResource(iconRes);
            imageView.setPadding(padding, padding, padding, padding);
        } else {
            // A transparent tint drawn atop leaves the bitmap's pixels unchanged, removing the
            // earlier tint.
            imageView.setColorFilter(Color.TRANSPARENT);
            imageView.setImageBitmap(image);
            imageView.setPadding(0, 0, 0, 0);
        }
        // INVISIBLE keeps the icon's space in the layout.
        background.setVisibility(showIcon ? VISIBLE : INVISIBLE);
        imageView.setVisibility(showIcon ? VISIBLE : INVISIBLE);
    }

}
