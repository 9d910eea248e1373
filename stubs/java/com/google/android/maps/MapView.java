/*
 * Stand-in for the Google Maps v1 add-on's MapView (a map renderer that can't be had here). It
 * draws no tiles: a plain background with each overlay's pins placed by the controller's centre
 * and span, which it keeps so that what the app puts on the map can be read back.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    GeoPoint center = new GeoPoint(0, 0);
    int latSpanE6 = 10000;
    int lonSpanE6 = 10000;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing here; in the add-on it shows or hides the built-in zoom buttons.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getLatitudeSpan() {
        return latSpanE6;
    }

    public int getLongitudeSpan() {
        return lonSpanE6;
    }

    Point toPixels(GeoPoint p) {
        int x = getWidth() / 2 + (int) ((long) (p.getLongitudeE6() - center.getLongitudeE6()) * getWidth() / (2L * lonSpanE6));
        int y = getHeight() / 2 - (int) ((long) (p.getLatitudeE6() - center.getLatitudeE6()) * getHeight() / (2L * latSpanE6));
        return new Point(x, y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xF0, 0xE0));
        for (Overlay o : overlays) {
            o.draw(canvas, this, false);
        }
    }
}
