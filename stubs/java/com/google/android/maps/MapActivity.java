/* Stand-in for the Google Maps v1 add-on (a map renderer that can't be had here); see MapView.java. */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
