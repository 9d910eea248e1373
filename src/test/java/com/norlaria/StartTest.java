/*
 * Checks, under Robolectric, that TabsMainActivity launched with a GPS fix already available shows
 * four tabs, hosts ShowStreamActivity under the "stream" tag, and starts ShowSplashActivity before
 * any other activity.
 */
package com.norlaria;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsFourTabsAndOpensTheSplash() {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.2297);
        fix.setLongitude(21.0122);
        fix.setTime(System.currentTimeMillis());
        // The shadow keeps this fix as the GPS provider's last known location, so the fix exists
        // before the activity is built.
        shadowOf(lm).simulateLocation(fix);
        TabsMainActivity tabs = Robolectric.buildActivity(TabsMainActivity.class).setup().get();
        // Runs the work that setup posted to the main looper, so it has finished before the checks
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        TabWidget widget = tabs.getTabWidget();
        assertEquals(4, widget.getTabCount());
        assertEquals(ShowStreamActivity.class, tabs.getLocalActivityManager().getActivity("stream").getClass());
        // Gives the earliest started intent not yet consumed, so this checks the first activity
        // launched.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ShowSplashActivity.class.getName(), next.getComponent().getClassName());
    }
}
