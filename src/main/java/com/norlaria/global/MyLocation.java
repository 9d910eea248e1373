/*
 * A Location subclass that adds latitude and longitude setters, a recency and accuracy comparison,
 * a last-known-fix lookup, reverse geocoding and distance formatting. isWorse ranks a candidate
 * fix against this one, first by age and then by accuracy and provider. getLastKnownLocation
 * prefers the GPS fix over the network one and returns null when neither exists.
 */
package com.norlaria.global;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;
import java.util.Locale;

public class MyLocation extends Location {
	
    /**
     * In milliseconds, matching getTime, so this is 5 seconds.
     */
    private static final int TIME_DELTA_MIN= 5000;
    
    public MyLocation() {
    	// Created with the provider name "network".
    	super("network");
    }
    
    public MyLocation(Location location) {
    	super(location);
    }
	
    public void setLat(double lat) {
		super.setLatitude(lat);
	}
	
    public void setLng(double lng) {
		super.setLongitude(lng);
	}
	
    /**
     * Returns true when the given location is not better than this one. Example: the candidate is
     * 3 s newer with accuracy 50 against this fix's 20. It is then slightly less accurate (delta
     * 30 ≤ 200), so it counts as better only if both fixes share a provider; in that case the
     * method returns false, otherwise true.
     */
    public boolean isWorse(Location location) {
        boolean isBetter= false;
        long timeDelta= location.getTime() - this.getTime();
        boolean isSignificantlyNewer= timeDelta > TIME_DELTA_MIN;
        boolean isSignificantlyOlder= timeDelta < -TIME_DELTA_MIN;
        boolean isNewer= timeDelta > 0;
    	
        // More than 5 s older makes the candidate worse at once, whatever its accuracy.
        if (isSignificantlyNewer) { isBetter= true; }
        else if (isSignificantlyOlder) { return true; }

        if (!isBetter) {
            boolean isSignificantlyLessAccurate;

            // The int cast truncates, so a delta of 0.5 m counts as neither more nor less
            // accurate.
            int accuracyDelta= (int) (location.getAccuracy() - this.getAccuracy());
            boolean isLessAccurate= accuracyDelta > 0;
            boolean isMoreAccurate= accuracyDelta < 0;
            isSignificantlyLessAccurate= accuracyDelta > 200;
            
            // Check if the old and new location are from the same provider
            boolean isFromSameProvider= this.getProvider().equals(location.getProvider());
            
            // Determine location quality using a combination of recency and accuracy
            if (isMoreAccurate || isNewer && !isLessAccurate || isNewer
                    && !isSignificantlyLessAccurate && isFromSameProvider) {
                isBetter= true;
            }
        }

        return !isBetter;
    }
    
    public static MyLocation getLastKnownLocation(Context context) {
        LocationManager lm= (LocationManager)
            context.getSystemService(Context.LOCATION_SERVICE);

        // GPS is tried first, and the network provider only when GPS has no fix.
        Location loc= lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (loc == null) {
            loc= lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (loc == null) { return null; }
        }

        return(new MyLocation(loc));
    }

    public String getAddress(Context context) {
		return getAddressFromLatLng(context, this.getLatitude(), this.getLongitude());
	}
    
    /**
     * Returns the first address line, plus ", " and the second line when present, with
     * Polish-locale text. Any failure, including an empty result list, yields null.
     */
    static public String getAddressFromLatLng(Context context, double lat, double lng) {
		String addressString = null;
		try {
			Geocoder geocoder = new Geocoder(context, new Locale("pl"));
			List<Address> response = geocoder.getFromLocation(lat, lng, 1);
			addressString = response.get(0).getAddressLine(0);
			if (response.get(0).getAddressLine(1) != null) {
				addressString += ", " + response.get(0).getAddressLine(1);
			}
		} catch (Exception e) {
		}
		return addressString;
    }
    
    /**
     * Below 1000 m the distance is truncated to whole meters, so 999.7 gives "999 m". Otherwise it
     * is shown in km to two decimals in the default locale, so 1534 gives "1.53 km".
     */
    public String distanceToString(double lat, double lng) {
    	String distance= null;
    	Location loc1= new Location("destination");
    	loc1.setLatitude(lat);
    	loc1.setLongitude(lng);
    	double dist= this.distanceTo(loc1);
    	
    	if (dist < 1000)
    		distance= String.valueOf((int)dist) + " m";
    	else {
    		dist= dist / 1000;
    		distance= String.format("%.2f km", dist);
    	}
    	return distance;
    }


}
