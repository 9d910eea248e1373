/*
 * Static helpers shared across screens: logging under one tag gated by suppress_log, native
 * library loading, string conversion, time formatting, toasts, network and running-service checks,
 * receiver registration, result broadcasts and a last-known-location lookup. The only shared state
 * is suppress_log; it starts true, so every log helper except callstack_print prints nothing until
 * it is cleared.
 */
package com.norlaria.global;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.List;

public class U {

	private static final String TAG = "heyahApp-debug";

	/**
	 * Public and mutable; clearing it turns on output from loge, logw, logd, logi and l at once.
	 */
	public static boolean suppress_log = true;

	public static final void loge(final String nMessage) {
		if (!suppress_log) {
			Log.e(TAG, nMessage);
		}
	}

	public static final void logw(final String nMessage) {
		if (!suppress_log) {
			Log.w(TAG, nMessage);
		}
	}

	public static final void logd(final String nMessage) {
		if (!suppress_log) {
			Log.d(TAG, nMessage);
		}
	}

	public static final void logi(final String nMessage) {
		if (!suppress_log) {
			Log.i(TAG, nMessage);
		}
	}

	/**
	 * Logs at warning level, the same as logw.
	 */
	public static final void l(final String nMessage) {
		if (!suppress_log) {
			Log.w(TAG, nMessage);
		}
	}

	/**
	 * Returns false instead of throwing when the library cannot be linked or loading is refused.
	 */
	public static boolean loadLibrary(final String nLibName) {
		try {
			System.loadLibrary(nLibName);
			logi("Native library lib" + nLibName + ".so loaded");
			return true;
		} catch (final UnsatisfiedLinkError ule) {
			loge("The library lib" + nLibName + ".so could not be loaded");
		} catch (final SecurityException se) {
			loge("The library lib" + nLibName
					+ ".so was not allowed to be loaded");
		}
		return false;
	}

	/**
	 * The String overload returns "null" for a null argument.
	 */
	public static String v(final String x) {
		return String.valueOf(x);
	}

	public static String v(final int x) {
		return String.valueOf(x);
	}

	public static String v(final float x) {
		return String.valueOf(x);
	}

	public static String v(final boolean x) {
		return String.valueOf(x);
	}
	
	public static CharSequence getTimeString(final String created) {
		return getFormattedTimeString(created, "%d %b, %H:%M");
	}

	/**
	 * Differs from State.getFullTimeString by using dots and a comma instead of dashes.
	 */
	public static String getFullTimeString(final String created) {
		return getFormattedTimeString(created, "%d.%m.%Y, %H:%M");
	}

	/**
	 * Null gives "(?)"; otherwise the RFC 3339 value is read as UTC and formatted in the device
	 * time zone.
	 */
	public static String getFormattedTimeString(final String created, final String formatSpec) {
	    if (created == null) {
	        return "(?)";
	    }
	    final Time time = new Time("UTC");
	    time.parse3339(created);
	    time.switchTimezone(Time.getCurrentTimezone());
	    return time.format(formatSpec);
	}

    /**
     * 0 and 1 are the values of Toast.LENGTH_SHORT and Toast.LENGTH_LONG.
     */
    public static void alert(final String text, final Context context) {
    	int duration = 0; 
    	Toast toast = Toast.makeText(context, text, duration);
    	toast.show();
    }

    public static void alert_l(final String text, final Context context) {
    	int duration = 1; 
    	Toast toast = Toast.makeText(context, text, duration);
    	toast.show();
    }
    
    /**
     * Unlike State.confirmExit it shows no dialog; it only reports the back key as handled.
     */
    public static boolean confirmExit(final int keyCode, final KeyEvent event, final Context context) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ret = true;
        }
        return ret;
    }
    
    /**
     * Same decoding as State.unescape, with the same exceptions on short or non-hex sequences.
     */
    public static String unescape(final String x) {
        int l = x.length();
        StringBuffer sbuf = new StringBuffer(l);
        int i = 0;
        while (i < l) {
            char ch = x.charAt(i++);
            if (ch == '\\' && i < l) {
                ch = x.charAt(i++);
                if (ch == 'u') {
                    // four hex digits of the code point follow
                    ch = (char) Integer.parseInt(x.substring(i, i + 4), 16);
                    i += 4;
                }
            }
            sbuf.append(ch);
        }
        return sbuf.toString();
    }
    
    public static boolean isNetworkAvailable(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null) {
            return netInfo.isConnected();
        }
        return false;
    }
    
    /**
     * Index 0 is this method itself, so it is skipped and at most nine callers are printed; it
     * logs through Log.d directly and ignores suppress_log.
     */
    public static void callstack_print() {
		StackTraceElement[] elems = new Exception().getStackTrace();
		for (int i = 1; i < elems.length && i < 10; i++) {
			String method_name = elems[i].getMethodName();
			String class_name = elems[i].getClassName();
			Log.d("norlaria-debug callstack", class_name + "->" + method_name
					+ "\n");
		}
	}
    
    /**
     * All actions go into one filter, so the single receiver gets every listed action.
     */
    public static void registerReceiver(final BroadcastReceiver intentReceiver, final String[] filters, final Activity activity) {
    	final IntentFilter intentFilter = new IntentFilter();
    	for (final String filter : filters) {
    		intentFilter.addAction(filter);
    	}
    	activity.registerReceiver(intentReceiver, intentFilter);
    }

    /**
     * Unregistering a receiver that was never registered throws, and that case is caught and only
     * logged.
     */
    public static void unregisterReceiver(final BroadcastReceiver intentReceiver, final Activity activity) {
		try {
			activity.unregisterReceiver(intentReceiver);
		} catch (final Exception e) {
	    	U.l("trying to unregister while there was nothing registered");
		}
    }
    
    public static void broadcastResults(final int returnCode, final String intentId, final String message, final Context context) {
        final Intent results = new Intent();
    	broadcastResults(returnCode, results, intentId, message, context);
    }
    
    /**
     * The message extra is added only when non-null, while returnCode is always added, so
     * receivers should not expect message.
     */
    public static void broadcastResults(final int returnCode, final Intent results, final String intentId, final String message, final Context context) {
    	results.setAction(intentId);
    	if (message != null) {
    		results.putExtra("message", message);
    	}
        results.putExtra("returnCode", returnCode);
		context.sendBroadcast(results);
    }

    public static boolean isServiceRunning(final String serviceName, final Context context) {
	    final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE asks for every running service; the match is against the fully
	    // qualified class name.
	    final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
	    boolean found = false;
	    if (services.size() > 0) {
		    for (int i = 0; i < services.size(); i++) {
		    	ActivityManager.RunningServiceInfo service = services.get(i);
		    	ComponentName componentInfo = service.service;
		    	logd(componentInfo.getClassName());
		    	if (componentInfo.getClassName().equals(serviceName)) {
		    		found = true;
		    		break;
		    	}
	    	}
	    }
	    return found;
	}

    /**
     * Tries the GPS provider, then the network provider, then fixed coordinates, so it never
     * returns null.
     */
    public static Location getLastKnownLocation(final Context context) {
        LocationManager handle = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location current = handle.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (current == null) {
        	U.l("GPS lastKnownLocation was null, trying NETWORK_PROVIDER");
        	current = handle.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        	if (current == null) {
        		// the last resort - fixed default coordinates
            	U.l("GPS networkProviderLocation was null");
            	current = new Location(LocationManager.NETWORK_PROVIDER);
            	current.setLatitude(52.1616);
            	current.setLongitude(21.046489);
        	}
        }
        return current;
    }
    
    public static String getBundleStr(final Bundle bundle, final String str, final String def) {
    	if (bundle != null) {
    		final String s = bundle.getString(str);
            if (s != null)
                return s;
    	}
    	return def;
    }

}
