/*
 * Shows the application's current place and the user's own location as two pins on a map, centred
 * between them and zoomed to fit both. refresh reads the place and the location from the shared
 * application State and fills the header views. It then rebuilds the map overlays. onCreate runs
 * it once, and the menu's refresh item runs it again.
 */
package com.norlaria;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.norlaria.global.State;
import com.norlaria.model.Place;

import java.util.List;

public class ShowPlaceMapActivity extends MapActivity
{
    String place_id;
    Place place;
    
    public void refresh()
    {
        MapView mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);
        
        State app = (State) this.getApplication();
        // Registers for GPS updates on every refresh, before the current place and location are
        // read.
        app.registerToGPS();
        
        place = app.getCurrentPlace();
        
        if (place != null)
        {
            TextView name = (TextView) findViewById(R.id.name);
            TextView address = (TextView) findViewById(R.id.address);
            ImageView image = (ImageView) findViewById(R.id.image);            
            TextView distance = (TextView) findViewById(R.id.distance);
            View distance_wrapper = (View) findViewById(R.id.distance_indicator_wrapper);
            
            // The header views are filled only when a place exists. Otherwise they keep their
            // layout defaults.
            distance.setText(place.getDistanceString(this));
            name.setText(place.getName());
            distance_wrapper.setVisibility(View.VISIBLE);
            
            address.setText(place.getAddress());
            
            final Bitmap bitmap = place.getImage();
            if (bitmap != null)
                image.setImageBitmap(bitmap);
        }
        
        // without a place there is nothing to put on the map
        if (place == null)
            return;
        
        List<Overlay> mapOverlays = mapView.getOverlays();
        Drawable drawable = this.getResources().getDrawable(R.drawable.red_pin);
        MapOverlayPlace itemizedoverlay = new MapOverlayPlace(drawable);
        
        place_id = place.getId();
        // GeoPoint takes integer microdegrees, so degrees are multiplied by a million and
        // truncated. For example, 52.2297 becomes 52229700.
        int lat = (int)(place.getLat() * 1E6);
        int lng = (int)(place.getLng() * 1E6);
        
        GeoPoint point = new GeoPoint(lat, lng);
        
        Drawable drawableMe = this.getResources().getDrawable(R.drawable.google_marker);
        MapOverlayPlace itemizedOverlayMe = new MapOverlayPlace(drawableMe);
        
        // The user's own position is converted the same way, from the application's current
        // location.
        int mylat = (int) (app.getCurrentLocation().getLatitude() * 1E6);
        int mylng = (int) (app.getCurrentLocation().getLongitude() * 1E6);
    
        GeoPoint pointMe = new GeoPoint(mylat, mylng);
        
        State.log("lat: " + String.valueOf(lat) + " lng:" + String.valueOf(lng));
        
        OverlayItem overlayitem = new OverlayItem(point, place.getName(), place.getAddress());
        OverlayItem overlayitemMe = new OverlayItem(pointMe, "Ty", "Ty");       
        
        // Clearing first keeps a repeated refresh from stacking duplicate pins.
        if (!mapOverlays.isEmpty())
            mapOverlays.clear();
        
        // The centre is the integer midpoint of the two points in microdegrees. The sums stay
        // within int range because each coordinate is at most 180 million in magnitude. For
        // example, latitudes 52229700 and 52209700 give 52219700.
        GeoPoint center = new GeoPoint((mylat + lat)/2, (mylng + lng) / 2);
        mapView.getController().setCenter(center);
        
        itemizedoverlay.addOverlay(overlayitem);
        itemizedOverlayMe.addOverlay(overlayitemMe);
        
        mapOverlays.add(itemizedoverlay);
        mapOverlays.add(itemizedOverlayMe);
        
        // The span is 10% wider than the gap between the points so both pins sit inside the edges.
        // A latitude gap of 20000 microdegrees zooms to 22000.
        mapView.getController().zoomToSpan(
                (int)(1.1 * Math.abs(lat - mylat)),
                (int)(1.1 * Math.abs(lng - mylng)));
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.refresh:
                refresh();
            break;
        }
        
        return true;
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.show_place_map);        
        refresh();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    protected boolean isRouteDisplayed()
    {
        // No route is drawn, so MapActivity is told false.
        return false;
    }
}
