package com.norlaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norlaria.global.State;
import com.norlaria.model.User;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Backend;

/**
 * Runs the app against the backend stand-in, started in-process on free ports, with a GPS fix
 * near the seeded places.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final double LAT = 52.2299, LNG = 21.0124;
    protected Backend backend;
    protected State app;
    private int fixes;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(0, 0);
        System.setProperty("norlaria.host", backend.baseUrl());
        System.setProperty("norlaria.socket", backend.socketUrl());
        State.loginAttempts = 0;
        app = (State) RuntimeEnvironment.getApplication();
        moveTo(LAT, LNG);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected void moveTo(double lat, double lng) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // each fix is newer than the last, so the app takes it as better
        fix.setTime(System.currentTimeMillis() + 60000 * ++fixes);
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos() + 60_000_000_000L * fixes);
        // the app listens for a few fixes after each screen's refresh; this stands for one
        app.registerToGPS();
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void signIn(String email, String password) {
        if (User.signin(email, password, app) != 200) {
            fail("sign-in of " + email + " failed");
        }
    }

    /** Lets the main looper and the app's worker threads run until the condition holds. */
    protected void waitUntil(BooleanSupplier condition) {
        waitUntil(condition, 15000);
    }

    protected void waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /**
     * For an endless list: its first page and its pending row's page 2 are fetched at once and
     * share one page counter, so a first load can come back empty. Then the user refreshes from
     * the menu, as here.
     */
    protected void waitForList(Activity list, BooleanSupplier condition) {
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                waitUntil(condition, 4000);
                return;
            } catch (AssertionError e) {
                shadowOf(list).clickMenuItem(R.id.refresh);
            }
        }
        waitUntil(condition);
    }

    /** The next activity the app starts, waiting for it. */
    protected Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The next start of that activity, passing over others that a push may start meanwhile. */
    protected Intent nextStartOf(Class<? extends Activity> activity) {
        Intent[] next = new Intent[1];
        waitUntil(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
                next[0] = i;
            }
            return next[0] != null;
        });
        return next[0];
    }

    /** Creates the activity that the app asked for, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Intent intent, Class<T> expected) {
        assertNotNull(intent);
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " but " + intent.getComponent().getClassName() + " was started");
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    protected <T extends Activity> T openNext(Class<T> expected) {
        return open(nextStartOf(expected), expected);
    }

    /** Hands a finished activity's result to the activity that started it for a result. */
    protected void returnResult(Activity caller, Intent request, Activity finished) {
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected TabsMainActivity launch() {
        TabsMainActivity tabs = Robolectric.buildActivity(TabsMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return tabs;
    }

    /**
     * Picks "Galeria" in the screen's source dialog and answers the gallery with a new image file,
     * as the user choosing a picture would.
     */
    protected void pickFromGallery(Activity a, int button) throws Exception {
        click(a, button);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(newImage()));
    }

    /** A picture on the device, as the gallery or the camera leaves one. */
    protected Uri newImage() throws Exception {
        File file = new File(app.getFilesDir(), "picked" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull(v);
        v.performClick();
    }
}
