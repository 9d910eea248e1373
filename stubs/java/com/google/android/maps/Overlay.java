/* Stand-in for the Google Maps v1 add-on (a map renderer that can't be had here); see MapView.java. */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }
}
