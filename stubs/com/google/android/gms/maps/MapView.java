// Stand-in for Google Maps (a renderer): only the members the app calls.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Draws its map on the platform canvas: a tile grid for the ground and the markers at their
 * Mercator positions around the camera. A tap on a marker opens its info window, a tap elsewhere
 * closes them.
 */
public class MapView extends FrameLayout {
    private static final String STATE_KEY = "MapViewBundleKey";

    private final GoogleMap map = new GoogleMap(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint();
    /** One grid tile, kept between frames; dropped on low memory. */
    private Bitmap tile;
    private int tileType = -1;
    private boolean resumed;
    private float downX;
    private float downY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * Restores the camera that onSaveInstanceState kept.
     */
    public void onCreate(Bundle savedInstanceState) {
        Bundle state = savedInstanceState != null ? savedInstanceState.getBundle(STATE_KEY) : null;
        if (state != null) {
            map.target = new LatLng(state.getDouble("lat"), state.getDouble("lng"));
            map.zoom = GoogleMap.clampZoom(state.getFloat("zoom"));
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        Bundle state = new Bundle();
        state.putDouble("lat", map.target.latitude);
        state.putDouble("lng", map.target.longitude);
        state.putFloat("zoom", map.zoom);
        outState.putBundle(STATE_KEY, state);
    }

    public void onResume() {
        resumed = true;
        invalidate();
    }

    /**
     * A paused map renders no markers until it is resumed.
     */
    public void onPause() {
        resumed = false;
        invalidate();
    }

    public void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        map.markers.clear();
        tile = null;
    }

    public void onLowMemory() {
        tile = null;
    }

    /**
     * The map is handed over on the main thread, after the caller's current work.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // MAP_TYPE_NONE hides the markers too in this stub; Google Maps drops only the base tiles
        // and still draws markers.
        if (map.mapType == GoogleMap.MAP_TYPE_NONE) return;

        float density = getResources().getDisplayMetrics().density;
        double scale = map.scale(density);
        double centerX = GoogleMap.worldX(map.target.longitude);
        double centerY = GoogleMap.worldY(map.target.latitude);

        // The grid lines are the borders of the map tiles at the current whole zoom level.
        if (tile == null || tileType != map.mapType) {
            tile = makeTile(map.mapType);
            tileType = map.mapType;
        }
        float tileSize = (float) (GoogleMap.TILE_DP * density * Math.pow(2, map.zoom - Math.floor(map.zoom)));
        BitmapShader shader = new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix matrix = new Matrix();
        matrix.setScale(tileSize / tile.getWidth(), tileSize / tile.getHeight());
        matrix.postTranslate((float) ((getWidth() / 2.0 - centerX * scale) % tileSize),
                (float) ((getHeight() / 2.0 - centerY * scale) % tileSize));
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setShader(null);
        if (!resumed) return;

        List<Marker> sorted = new ArrayList<>(map.markers);
        Collections.sort(sorted, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        for (Marker marker : sorted) {
            LatLng p = marker.getPosition();
            double dx = GoogleMap.worldX(p.longitude) - centerX;
            // the copy of the world nearest to the camera
            if (dx > 0.5) dx -= 1;
            if (dx < -0.5) dx += 1;
            marker.draw(canvas, (float) (getWidth() / 2.0 + dx * scale),
                    (float) (getHeight() / 2.0 + (GoogleMap.worldY(p.latitude) - centerY) * scale));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps are handled: drags neither pan nor zoom the camera here, unlike Google Maps.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                tapAt(event.getX(), event.getY());
                performClick();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * The topmost marker under the tap shows its info window; every other window closes.
     */
    private void tapAt(float x, float y) {
        Marker hit = null;
        for (Marker marker : map.markers) {
            if (marker.hit(x, y) && (hit == null || marker.getZIndex() >= hit.getZIndex())) hit = marker;
        }
        for (Marker marker : new ArrayList<>(map.markers)) {
            // No camera move on a marker tap here; by default Google Maps also centres the camera
            // on the tapped marker.
            if (marker == hit) marker.showInfoWindow();
            else if (marker.isInfoWindowShown()) marker.hideInfoWindow();
        }
    }

    private static Bitmap makeTile(int mapType) {
        boolean photo = mapType == GoogleMap.MAP_TYPE_SATELLITE || mapType == GoogleMap.MAP_TYPE_HYBRID;
        int ground = photo ? Color.rgb(0x3B, 0x4A, 0x3A)
                : mapType == GoogleMap.MAP_TYPE_TERRAIN ? Color.rgb(0xE4, 0xE2, 0xC8) : Color.rgb(0xF2, 0xEF, 0xE9);
        int line = photo ? Color.rgb(0x55, 0x66, 0x52) : Color.rgb(0xDA, 0xD5, 0xCA);
        Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(ground);
        Paint paint = new Paint();
        paint.setColor(line);
        canvas.drawRect(0, 0, 128, 1, paint);
        canvas.drawRect(0, 0, 1, 128, paint);
        return bitmap;
    }
}
