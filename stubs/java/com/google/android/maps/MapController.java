/* Stand-in for the Google Maps v1 add-on (a map renderer that can't be had here); see MapView.java. */
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.center = point;
        mapView.invalidate();
    }

    /**
     * Keeps the exact span; the add-on snaps to the nearest zoom level.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mapView.latSpanE6 = Math.max(latSpanE6, 1);
        mapView.lonSpanE6 = Math.max(lonSpanE6, 1);
        mapView.invalidate();
    }
}
