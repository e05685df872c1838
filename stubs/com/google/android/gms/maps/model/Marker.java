// Stand-in for Google Maps (a renderer): only the members the app calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.List;

/**
 * One marker of a map. Every change redraws the map view that shows it.
 */
public final class Marker {
    private static final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final List<Marker> owner;
    private final View view;
    private LatLng position;
    private final float anchorU;
    private final float anchorV;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private float zIndex;
    private Object tag;
    private boolean infoWindowShown;
    /** Where the icon was last drawn, for hit tests. */
    private final RectF drawn = new RectF();

    /**
     * Made by GoogleMap.addMarker, which keeps the marker in owner and draws it in view.
     */
    public Marker(List<Marker> owner, View view, MarkerOptions options) {
        this.owner = owner;
        this.view = view;
        if (options.position == null) throw new IllegalArgumentException("no position");
        this.position = options.position;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
        view.invalidate();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setTitle(String title) {
        this.title = title;
        view.invalidate();
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        view.invalidate();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        view.invalidate();
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        view.invalidate();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /**
     * As on a real map, a marker without a title has no info window.
     */
    public void showInfoWindow() {
        infoWindowShown = title != null;
        view.invalidate();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        view.invalidate();
    }

    public void remove() {
        owner.remove(this);
        view.invalidate();
    }

    /**
     * Draws the icon with its anchor on (x, y), and the info window above it when shown.
     */
    public void draw(Canvas canvas, float x, float y) {
        float density = view.getResources().getDisplayMetrics().density;
        Bitmap bitmap = icon != null ? icon.bitmap : null;
        float w = bitmap != null ? bitmap.getWidth() : 20 * density;
        float h = bitmap != null ? bitmap.getHeight() : 20 * density;
        drawn.set(x - anchorU * w, y - anchorV * h, x - anchorU * w + w, y - anchorV * h + h);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, drawn.left, drawn.top, null);
        } else {
            boxPaint.setColor(Color.RED);
            // With no icon this stub draws a red circle 20 dp wide; Google Maps draws its default
            // pin.
            canvas.drawCircle(drawn.centerX(), drawn.centerY(), w / 2, boxPaint);
        }
        if (!infoWindowShown) return;

        textPaint.setTextSize(14 * density);
        textPaint.setColor(Color.BLACK);
        float pad = 6 * density;
        float line = textPaint.getFontSpacing();
        String second = snippet != null && snippet.length() > 0 ? snippet : null;
        float width = Math.max(textPaint.measureText(title), second != null ? textPaint.measureText(second) : 0);
        float height = line * (second != null ? 2 : 1);
        RectF box = new RectF(drawn.centerX() - width / 2 - pad, drawn.top - height - 3 * pad,
                drawn.centerX() + width / 2 + pad, drawn.top - pad);
        boxPaint.setColor(Color.WHITE);
        canvas.drawRoundRect(box, pad, pad, boxPaint);
        textPaint.setFakeBoldText(true);
        canvas.drawText(title, box.left + pad, box.top + pad - textPaint.ascent(), textPaint);
        textPaint.setFakeBoldText(false);
        if (second != null) {
            textPaint.setColor(Color.DKGRAY);
            canvas.drawText(second, box.left + pad, box.top + pad + line - textPaint.ascent(), textPaint);
        }
    }

    /**
     * Whether (x, y) lies on the icon as last drawn.
     */
    public boolean hit(float x, float y) {
        return drawn.contains(x, y);
    }
}
