package com.norlaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlaria.global.SimpleCrypto;
import com.norlaria.global.State;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.Backend;

/**
 * Starts the app as its host does (README: mvn -q test -Dtest=AppStart): the backend stand-in
 * in-process (unless -Dnorlaria.host points elsewhere), a GPS fix, the launcher activity, then
 * every activity it starts in turn. The screen it ends on is saved as target/screen.png and its
 * texts are printed. -Demail= -Dpassword= start with that session stored, as an earlier sign-in
 * leaves it; -Dtab= picks the main tab.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        if (System.getProperty("norlaria.host") == null) {
            Backend backend = Backend.start(0, 0);
            System.setProperty("norlaria.host", backend.baseUrl());
            System.setProperty("norlaria.socket", backend.socketUrl());
        }
        Context app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(System.getProperty("lat", "52.2297")));
        fix.setLongitude(Double.parseDouble(System.getProperty("lng", "21.0122")));
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        String email = System.getProperty("email");
        if (email != null) {
            // what an earlier sign-in leaves behind, so the splash restores that session
            app.getSharedPreferences(State.PREFS_FILE_NAME, Context.MODE_PRIVATE).edit().putString("user_email", email)
                    .putString("user_password", SimpleCrypto.encrypt("YOUR_ENCRYPTION_KEY", System.getProperty("password", ""))).commit();
        }
        TabsMainActivity tabs = Robolectric.buildActivity(TabsMainActivity.class).setup().get();
        // each entry: a screen, the intent that started it, and the screen that started it
        List<Object[]> stack = new ArrayList<>();
        stack.add(new Object[] {tabs, null, null});
        for (int i = 0; i < 60; i++) {
            if (i == 30 && stack.size() == 1 && System.getProperty("tab") != null) {
                tabs.getTabHost().setCurrentTabByTag(System.getProperty("tab"));
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            Object[] top = stack.get(stack.size() - 1);
            Activity shown = (Activity) top[0];
            if (shown.isFinishing() && stack.size() > 1) {
                stack.remove(stack.size() - 1);
                shadowOf((Activity) top[2]).receiveResult((Intent) top[1], shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
                continue;
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                continue;
            }
            Activity caller = shown instanceof TabActivity ? ((TabActivity) shown).getCurrentActivity() : shown;
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            stack.add(new Object[] {Robolectric.buildActivity(cls, next).setup().get(), next, caller});
        }
        Activity screen = (Activity) stack.get(stack.size() - 1)[0];
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
