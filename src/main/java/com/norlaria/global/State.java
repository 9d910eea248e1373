/*
 * Holds process-wide state as an Application: the signed-in credentials (also written to shared
 * preferences), the current user, place and location, and a queue of pushed notifications, plus
 * static UI and formatting helpers. onCreate starts crash reporting, sets default bitmaps, builds
 * the Facebook client, stores an initial location and then listens to the GPS and network
 * providers. A 30-second timer and a cap on received fixes switch listening off again, and every
 * accepted fix is broadcast as LOCATION_CHANGED_INTENT. setUserCredentials opens a web socket for
 * the user id, and a timer then reopens it every minute using the id of getCurrentUser.
 */
package com.norlaria.global;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.google.gson.Gson;
import com.norlaria.R;
import com.norlaria.ShowNotFriendInviteActivity;
import com.norlaria.ShowNotQuestCompletedActivity;
import com.norlaria.ShowProfileActivity;
import com.norlaria.TabsMainActivity;
import com.norlaria.model.Achievement;
import com.norlaria.model.AchievementWrapper;
import com.norlaria.model.FacebookUser;
import com.norlaria.model.Notification;
import com.norlaria.model.Place;
import com.norlaria.model.Quest;
import com.norlaria.model.ShortNotification;
import com.norlaria.model.User;
import com.norlaria.model.WebSocketGap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reporting is configured here and started by ACRA.init in onCreate; in NOTIFICATION mode a
 * report is offered through a status-bar notification built from the listed string and icon
 * resources.
 */
@ReportsCrashes(
        formKey = "YOUR_ACRA_FORM_KEY",
		resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
		resDialogIcon = android.R.drawable.ic_dialog_info,
		resDialogOkToast = R.string.crash_dialog_ok_toast,
		resDialogText = R.string.crash_dialog_text,
		resDialogTitle = R.string.crash_dialog_title,
		resNotifIcon = android.R.drawable.stat_notify_error,
		resNotifText = R.string.crash_notif_text,
		resNotifTickerText = R.string.crash_notif_ticker_text,
		resNotifTitle = R.string.crash_notif_title,
		resToastText = R.string.crash_toast_text,
		mode = ReportingInteractionMode.NOTIFICATION

)
public class State extends Application implements LocationListener {
    /**
     * Replaced only through setCurrentLocation, so every change is also broadcast.
     */
    private MyLocation currentLocation = null;

	/**
	 * Shared preferences file that holds the user_email and user_password keys; renaming it leaves
	 * credentials stored under the old name unread.
	 */
	public static final String PREFS_FILE_NAME = "norlaria_prefsv7";

    public static final int MAX_LOGIN_ATTEMPTS = 2;

    public static final int TIMEOUT = 5000;

    public static int loginAttempts = 0;

    public static final String INTENT_POST_ON_WALL = "intent-post-on-wall";

    /**
     * Passed to requestLocationUpdates for both providers, together with GEO_MIN_TIME: updates
     * come at most every 5000 ms and only after about 20 m of movement.
     */
    public static final int GEO_MIN_DISTANCE = 20;

    public static final int GEO_MIN_TIME = 5000;

    public static final String REFRESH_PLACE_DATA_INTENT = "com.norlaria.intent.refresh_place_data";

    public static final String LOCATION_CHANGED_INTENT = "com.norlaria.intent.update_location";

    public static final String DISPLAY_ALERT = "com.norlaria.intent.display_alert";

    /**
     * onLocationChanged stops listening once the count exceeds this, so with 2 the third non-null
     * fix unregisters.
     */
    private static final int MAX_GPS_REFRESHES = 2;

    /**
     * Reset to 0 by registerToGPS, so each listening session gets its own MAX_GPS_REFRESHES
     * budget.
     */
    private int locationResponseCount = 0;

    private Place currentPlace;

    /**
     * Counts repeated setCurrentPlace calls with the same place id and goes back to 0 when the id
     * changes or either place is null.
     */
    private int currentPlaceTimeStamp = 0;

    /**
     * Volatile because the socket monitor reads it from its Timer thread.
     */
    private volatile User currentUser = null;

    /**
     * First-in, first-out queue: addNotification appends and showShortNotification removes the
     * head, one item per call.
     */
    public ArrayList<ShortNotification> notifications = new ArrayList<ShortNotification>();
    
    @Override
    public void onCreate() {

        // ACRA.init runs right after super.onCreate, so failures in the remaining start-up steps
        // are reported.
        super.onCreate();
// The following line triggers the initialization of ACRA
        ACRA.init(this);

        // Default bitmaps are set once here, before any activity can ask a model object for an
        // image.
        Notification.setDefaultBitmap(this);
        Place.setDefaultBitmap(this);
        Quest.setDefaultBitmap(this);
        User.setDefaultBitmap(this);
        Achievement.setDefaultBitmap(this);
        FacebookUser.setDefaultBitmap(this);

        // The client is built once from facebookId as it stands now; a later setFacebookId does
        // not rebuild it.
        facebook = new Facebook(this.facebookId);
        // This initial value also goes through setCurrentLocation, so a broadcast is sent even
        // before any fix arrives.
        MyLocation loc = MyLocation.getLastKnownLocation(this);
        this.setCurrentLocation(loc);

        registerToGPS();
    }

    /**
     * Starts listening unless already listening, and in every case restarts the 30-second shutdown
     * timer, so a repeated call extends listening without registering the listener twice.
     */
    public void registerToGPS() {
        log("Rejestruję GPS");

        locationResponseCount = 0;
        if (!isGpsEnabled) {
            LocationManager handle = (LocationManager) this
                    .getSystemService(Context.LOCATION_SERVICE);

            // Both providers report to this same listener; one removeUpdates call in
            // unregisterToGPS stops both.
            handle.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    GEO_MIN_TIME, GEO_MIN_DISTANCE, this);
            handle.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    GEO_MIN_TIME, GEO_MIN_DISTANCE, this);

            isGpsEnabled = true;

        }
        setGpsTimer();
    }

    /**
     * A cancelled Timer cannot take new tasks, so any pending shutdown is cancelled and a fresh
     * Timer schedules unregisterToGPS 30000 ms later.
     */
    private void setGpsTimer() {
        if (gpsTimer != null) {
            log("Timer nie jest null");
            gpsTimer.cancel();
            gpsTimer.purge();
        }
        log("Timer jest null");
        gpsTimer = new Timer();
        gpsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, not the main thread.
                unregisterToGPS();

            }
        }, 30000);

    }

    private Timer gpsTimer = null;

    private Timer sockyTimer = null;

    /**
     * Guarded by isGpsEnabled, so a call from the timer after the fix cap already unregistered
     * does nothing.
     */
    private void unregisterToGPS() {
        log("Wyrejestrowuje GPS");
        if (isGpsEnabled) {
            LocationManager handle = (LocationManager) this
                    .getSystemService(Context.LOCATION_SERVICE);

            handle.removeUpdates((LocationListener) this);
            isGpsEnabled = false;
        }
    }

    // Called when there was an update from location listener
    public void onLocationChanged(Location loc) {
        log("Ilość odświeżeń pozycji GPS: " + String.valueOf(locationResponseCount));
        if (loc != null) {
            // Only non-null fixes count toward MAX_GPS_REFRESHES.
            locationResponseCount++;
        }

        // The fix that crosses the cap is still considered below, and setGpsTimer is still called
        // afterwards.
        if (locationResponseCount > MAX_GPS_REFRESHES) {
            unregisterToGPS();
        }

        // && binds tighter than ||: a fix is taken when nothing is stored yet, or when loc is
        // non-null and currentLocation.isWorse(loc) returns false.
        if (currentLocation == null || loc != null && !currentLocation.isWorse(loc)) {
            this.setCurrentLocation(new MyLocation(loc));
        }

        // below is to set timer to unreg for GPS
        setGpsTimer();
    }

    public void onProviderDisabled(String provider) {
        return;
    }

    public void onProviderEnabled(String provider) {
        return;
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * The fields keep values exactly as given; only the preferences copy of the password goes
     * through SimpleCrypto.encrypt.
     */
    private volatile String userEmail;
    private volatile String userPassword;
    /**
     * Unlike email and password, the id is kept only in memory and never written to preferences.
     */
    private String userId;

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserPassword() {
        return userPassword;
    }

    /**
     * Updates the field first, then the preferences; commit writes synchronously before returning.
     */
    public void setUserEmail(String email) {
        Log.v("INFO", "Storing email");
        this.userEmail = email;

        SharedPreferences settings = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("user_email", email);
        editor.commit();
        log("prefs- zapisuje user email w prefsach");
    }

    public void setUserPassword(String password) {
        Log.v("INFO", "Storing password");
        this.userPassword = password;
        SharedPreferences settings = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // A null password writes null under user_password, clearing the stored value.
        if (password != null) {
            try {
                String hash = SimpleCrypto.encrypt("YOUR_ENCRYPTION_KEY", password);
                editor.putString("user_password", hash);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            editor.putString("user_password", null);
        }
        editor.commit();
        log("prefs- zapisuje user password w prefsach");

    }

    public MyLocation getCurrentLocation() {
        return this.currentLocation;
    }

    /**
     * The broadcast carries no extras, so receivers must call getCurrentLocation; a null location
     * is broadcast as well.
     */
    public void setCurrentLocation(MyLocation loc) {
        currentLocation = loc;

        // broadcast the location change
        Intent intent = new Intent();
        intent.setAction(State.LOCATION_CHANGED_INTENT);
        this.sendBroadcast(intent);
    }

    public static void alert(String text, Context context) {
        // Durations 0 and 1 are the values of Toast.LENGTH_SHORT and Toast.LENGTH_LONG.
        int duration = 0; 
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    public static void alert_l(String text, Context context) {
        int duration = 1; 
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    /**
     * The body is empty, so every log call in this class prints nothing, although its argument
     * string is still built.
     */
    public static void log(String v) {
    }

    /**
     * Returns false when no network is active at all, and otherwise whether the active one is
     * connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null) {
            return netInfo.isConnected();
        }
        return false;
    }

    /**
     * Set through setRefreshNext and read through needRefresh; reading does not clear it.
     */
    private volatile boolean refreshNextView = false;

    public void setRefreshNext(boolean refresh) {
        refreshNextView = refresh;
    }

    public boolean needRefresh() {
        return refreshNextView;
    }

    public void setUserId(String id) {
        this.userId = id;
    }

    public String getSignedInUserId() {
        return this.userId;
    }

    /**
     * Credentials are persisted first, then the socket is opened for this id and the reconnect
     * timer is started.
     */
    public void setUserCredentials(String email, String password, String id) {
        this.setUserEmail(email);
        this.setUserPassword(password);
        this.setUserId(id);
        
        this.registerSocky(id);
        this.setupSockyMonitor(id);
    }
    
    /**
     * Replaces any existing monitor; the task first runs after 1000 ms and then every 60000 ms,
     * each time reconnecting with the id of getCurrentUser rather than the id argument.
     */
    private void setupSockyMonitor(String id) {
        if (sockyTimer != null) {
            log("SockyTimer nie jest null");
            sockyTimer.cancel();
            sockyTimer.purge();
            sockyTimer = null;
        }
        log("SockyTimer jest null");
        sockyTimer = new Timer();
        sockyTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                State app = State.this;
            	String id = app.getCurrentUser().getId();
                registerSocky(id);

            }
        }, 1000, 60000);

    }

    /**
     * Closes any previous socket before making a new one, so at most one stays referenced; every
     * exception, including a bad URI, is caught and passed to log, which prints nothing.
     */
    private void registerSocky(String id) {
        log("Rejestruje sockiego" +  id);
    	URI url;
        try {
            url = new URI(Routes.getSockyUrl() + id);

            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }

            log("Rejestruje sockkiego" + id);
            // The Thread returned by connect is kept in sockyThread.
            this.socket = new WebSocketGap(url, WebSocketGap.Draft.DRAFT76, "client_id=" + id, this);
            sockyThread = this.socket.connect();
        } catch (Exception e) {
            log(e.toString());
        }
    }

	private Thread sockyThread;
    private WebSocketGap socket = null;

    /**
     * Parses the head notification's body as an AchievementWrapper: a present achievement opens
     * ShowNotQuestCompletedActivity, otherwise a friend type opens ShowNotFriendInviteActivity,
     * and any other type is dropped. The item is removed before parsing, so a failed parse or
     * start is not retried.
     */
    public void showShortNotification(Activity context) {
        State.log("sprawdzam czy jest notyfikacja");
        if (!notifications.isEmpty()) {
            ShortNotification shortNotification = notifications.remove(0);
            if (shortNotification != null) {
                try {
                    Gson gson = new Gson();
                    State.log(shortNotification.getBody());
                    AchievementWrapper wrapper = gson.fromJson(shortNotification.getBody(),
                            AchievementWrapper.class);
                    // "-1" marks that the wrapper carried no achievement.
                    String achievementId = "-1";
                    if (wrapper.achievement != null) {
                        achievementId = wrapper.achievement.getId();
                    }
                    // an achievement or the pushed type says which screen shows it
                    if (!achievementId.equals("-1")) {
                        Intent intent = new Intent(context, ShowNotQuestCompletedActivity.class);
                        intent.putExtra("achievementId", achievementId);
                        context.startActivity(intent);
                    } else if (Notification.TYPE_FRIEND.equals(wrapper.type)) {
                        Intent intent = new Intent(context, ShowNotFriendInviteActivity.class);
                        intent.putExtra("notificationId", wrapper.id);
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    State.log(e.getMessage() + e.getCause());
                }
            } else {
                State.log("nie ma notyfikacji");
            }
        }
    }

    /**
     * The neutral button's listener is empty; dialog buttons close the dialog by default.
     */
    public static void alertDialog(String title, String message, String button, Context context) {
        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setNeutralButton(button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    /**
     * Tracks whether this object's listener is registered, not whether the providers are switched
     * on.
     */
    private boolean isGpsEnabled = false;

    /**
     * @param place the currentPlace to set
     */
    public void setCurrentPlace(Place place) {
        // Example: setting place A twice gives stamps 0 then 1, and setting place B next resets it
        // to 0.
        if (currentPlace == null || place == null || !place.getId().equals(
                currentPlace.getId())) {
            this.currentPlaceTimeStamp = 0;
        } else {
            this.currentPlaceTimeStamp++;
        }
        this.currentPlace = place;
    }

    /**
     * @return the currentPlace
     */
    public Place getCurrentPlace() {
        return currentPlace;
    }

    /**
     * Overrides the counter kept by setCurrentPlace.
     */
    public void setCurrentPlaceStamp(int stamp) {
        this.currentPlaceTimeStamp = stamp;
    }

    public int getCurrentPlaceStamp() {
        return this.currentPlaceTimeStamp;
    }

    /**
     * Parses an RFC 3339 string as UTC, converts it to the device time zone and formats it as day,
     * abbreviated month and 24-hour time; null gives "(?)".
     */
    public static CharSequence getTimeString(String created) {
        if (created == null) {
            return "(?)";
        }
        Time time = new Time("UTC");
        time.parse3339(created);
        time.switchTimezone(Time.getCurrentTimezone());
        return time.format("%d %b, %H:%M");
    }

    /**
     * Same conversion as getTimeString, formatted as day-month-year with dashes plus 24-hour time.
     */
    public static String getFullTimeString(String created) {
        if (created == null) {
            return "(?)";
        }
        Time time = new Time("UTC");
        time.parse3339(created);
        time.switchTimezone(Time.getCurrentTimezone());
        return time.format("%d-%m-%Y %H:%M");
    }

    /**
     * Requires both a non-empty email and a non-empty password; userId is not checked.
     */
    public boolean isUserSignedIn() {
        return ((userEmail != null && userEmail.length() > 0) && (userPassword != null && userPassword
                .length() > 0));
    }

    private boolean loginDialogOpen = false;

    /**
     * Works as test-and-set: a false return means this caller is the one who marked the login
     * dialog open.
     */
    public boolean setLoginOpen() {
        boolean previousValue = loginDialogOpen;
        this.loginDialogOpen = true;
        return previousValue;
    }

    /**
     * Returns the previous value, so a caller can tell whether the flag was set.
     */
    public boolean clearLoginOpen() {
        boolean previousValue = loginDialogOpen;
        this.loginDialogOpen = false;
        return previousValue;
    }

    /**
     * The only button dismisses the dialog and finishes the given activity.
     */
    public static void showNoLocExitDialog(final Activity activity) {
        AlertDialog alertDialog;

        alertDialog = new AlertDialog.Builder(activity).setTitle("Geolokalizacja").create();
        alertDialog
                .setMessage("Nie udało się ustalić twojego połączenia. Aby korzystać z loktera włącz usługę geolokalizacji.");

        alertDialog.setButton("Wyjdź", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
            }
        });

        alertDialog.show();
    }

    private Facebook facebook;

    /**
     * @return the facebook
     */
    public Facebook getFacebook() {
        return facebook;
    }

    public void setCurrentUser(User u) {
        this.currentUser = u;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    /**
     * Returns true only for the back key, marking the event as handled; the dialog is shown
     * without blocking, and "yes" casts the context to Activity and finishes it.
     */
    public static boolean confirmExit(int keyCode, KeyEvent event, final Context context) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Wyjście")
                    .setMessage("Na pewno chcesz wyjść z Loktera?")
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            ((Activity) context).finish();
                        }

                    }).setNegativeButton(R.string.no, null).show();
            ret = true;
        }
        return ret;
    }

	/**
	 * Decodes in two passes: bounds only, then a subsampled decode. The scale starts at 4 and
	 * doubles while both halved sides stay at least 250. Example: 2000x1500 halves to 1000x750
	 * (scale 8) and 500x375 (scale 16), then stops because 187 is below 250, so the image decodes
	 * at about 125x94.
	 */
	public Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {

		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		InputStream bounds = getContentResolver().openInputStream(selectedImage);
		BitmapFactory.decodeStream(bounds, null, o);
		try { bounds.close(); } catch (IOException e) { }

		// Find the correct scale value. It should be the power of 2.
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 4;
		while (true) {
			if (width_tmp / 2 < 250 || height_tmp / 2 < 250)
				break;
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		// A new stream is opened because the bounds pass consumed the first one.
		InputStream in = getContentResolver().openInputStream(selectedImage);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
		try { in.close(); } catch (IOException e) { }
		return bitmap;

	}

	/**
	 * Read once by onCreate to build the Facebook client.
	 */
	private String facebookId = "YOUR_FACEBOOK_APP_ID";

	/**
	 * Turns each backslash-u sequence with four hex digits into that character; any other
	 * backslash pair yields only the second character, and a trailing lone backslash is kept.
	 * Example: a backslash followed by u0041 becomes "A".
	 */
	public static String unescape(String x) {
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

	/**
	 * Refreshes the profile tab when it is the visible tab, then shows the current user's email
	 * count on the tab counter, or hides the counter when the count is 0.
	 */
	public void updateNotificationCounter(TabsMainActivity context) {
		
		String tabId = context.getTabHost().getCurrentTabTag();
		Activity activity = context.getLocalActivityManager().getActivity(tabId);
		if (activity instanceof ShowProfileActivity) {
            ShowProfileActivity spa = (ShowProfileActivity) activity;
			spa.refreshNotificationCount();
		}
		
		TextView tv = (TextView) context.findViewById(R.id.tabsCounter);
		State.log("znalazlem widok"+String.valueOf(tv != null));
		// The counter may sit in the parent activity's layout when this activity is nested.
		if (tv == null && context.getParent() != null) {
			tv = (TextView) context.getParent().findViewById(R.id.tabsCounter);
		}
		if (tv != null && currentUser != null) {
			int count = currentUser.getEmailCount();
			State.log("Obecna liczba nieprzeczytanych wiadomości to "
					+ String.valueOf(count));
			if (count > 0) {
				tv.setText(String.valueOf(count));
				tv.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the counter's layout space, so the tab layout does not shift.
				tv.setVisibility(View.INVISIBLE);
			}
		}
	}

    /**
     * The item is queued before parsing, so if the body does not parse it stays queued and the
     * exception reaches the caller; otherwise the dismiss info for its id is sent with false.
     */
    public void addNotification(ShortNotification shortNotification) {
    	Gson gson = new Gson();
    	notifications.add(shortNotification);
        AchievementWrapper wrapper = gson.fromJson(shortNotification.getBody(), AchievementWrapper.class);
        Notification.sendDismissInfoThreaded(wrapper.id, false, this);
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }
    
    /**
     * Returns def when the bundle is null or has no non-null string under the key.
     */
    public static String getBundleStr(Bundle bundle, String str, String def) {
    	if (bundle != null) {
    		String s = bundle.getString(str);
            if (s != null)
                return s;
    	}
    	return def;
    }
    
}
