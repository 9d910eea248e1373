/*
 * Tests of signing up, signing in, restoring a stored session, signing out, and the gate that
 * sends a signed-out screen to the splash. Launching the tabs signed out makes the stream tab
 * start the splash. Tests open that intent, drive the sign-up or sign-in screen from it, and pass
 * results back with returnResult, so each screen in the chain finishes or reloads. Session state
 * is checked through the app object and the shared preferences file that holds the email and the
 * encrypted password.
 */
package com.norlaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.norlaria.global.SimpleCrypto;
import com.norlaria.global.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SessionTest extends AppTestBase {

    /** Opens the app signed out: the stream tab's loader gates to the splash. */
    private ShowSplashActivity splashFromStart(TabsMainActivity tabs, Intent[] request) {
        // The gate intent goes out through a one-element array so that the caller can later return
        // the splash's result to the stream tab.
        request[0] = nextStarted();
        return open(request[0], ShowSplashActivity.class);
    }

    private ShowStreamActivity streamTab(TabsMainActivity tabs) {
        return (ShowStreamActivity) tabs.getLocalActivityManager().getActivity("stream");
    }

    @Test
    public void signUpFromTheSplashSignsInAndLoadsTheFirstTab() {
        TabsMainActivity tabs = launch();
        Intent[] gate = new Intent[1];
        ShowSplashActivity splash = splashFromStart(tabs, gate);
        click(splash, R.id.signup);
        Intent signupRequest = nextStarted();
        ShowSignUpActivity signup = open(signupRequest, ShowSignUpActivity.class);
        type(signup, R.id.screen_name, "Ala");
        type(signup, R.id.email, "ala@example.com");
        type(signup, R.id.password, "sekret1");
        ((android.widget.RadioButton) signup.findViewById(R.id.female)).setChecked(true);
        click(signup, R.id.signup);
        waitUntil(signup::isFinishing);
        // The welcome toast and RESULT_OK are set before sign-up finishes. Returning that result
        // to the splash closes the splash.
        assertEquals("Witaj Ala!", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
        returnResult(splash, signupRequest, signup);
        assertTrue(splash.isFinishing());
        assertEquals("Ala", app.getCurrentUser().getName());

        ShowStreamActivity stream = streamTab(tabs);
        // Handing the splash's result to the stream tab makes it load, which the hidden progress
        // wrapper confirms.
        returnResult(stream, gate[0], splash);
        waitUntil(() -> stream.findViewById(R.id.progress_wrapper).getVisibility() == View.GONE);
        assertFalse(stream.isFinishing());
    }

    @Test
    public void signUpRefusalsShowTheirMessages() {
        ShowSignUpActivity signup = Robolectric.buildActivity(ShowSignUpActivity.class).setup().get();
        type(signup, R.id.screen_name, "Ola2");
        type(signup, R.id.email, "ola@example.com");
        type(signup, R.id.password, "sekret1");
        click(signup, R.id.signup);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // An email already taken is refused by the server; the screen stays open and no one is
        // signed in.
        assertEquals("E-mail jest już zajęty", ShadowToast.getTextOfLatestToast());
        assertFalse(signup.isFinishing());
        assertFalse(app.isUserSignedIn());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the message is asserted right after the click, with no wait.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(signup, R.id.signup);
        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInFromTheSplashStoresTheSessionAndClosesTheSplash() {
        TabsMainActivity tabs = launch();
        Intent[] gate = new Intent[1];
        ShowSplashActivity splash = splashFromStart(tabs, gate);
        click(splash, R.id.signin);
        Intent request = nextStarted();
        ShowSignInActivity signin = open(request, ShowSignInActivity.class);

        type(signin, R.id.email, "ola@example.com");
        type(signin, R.id.password, "zle-haslo");
        click(signin, R.id.signin_button);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // A wrong password leaves the screen open and nobody signed in; the same screen is then
        // reused for the correct password.
        assertEquals("Nieprawidłowy e-mail lub hasło.", ShadowToast.getTextOfLatestToast());
        assertFalse(signin.isFinishing());
        assertFalse(app.isUserSignedIn());

        type(signin, R.id.password, "ola123");
        click(signin, R.id.signin_button);
        waitUntil(signin::isFinishing);
        returnResult(splash, request, signin);
        assertTrue(splash.isFinishing());
        assertEquals("Ola", app.getCurrentUser().getName());
        SharedPreferences prefs = app.getSharedPreferences(State.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        assertEquals("ola@example.com", prefs.getString("user_email", null));
        // The password is stored encrypted, and only the same seed decrypts it back.
        assertNotEquals("ola123", prefs.getString("user_password", null));
        assertEquals("ola123", SimpleCrypto.decrypt("YOUR_ENCRYPTION_KEY", prefs.getString("user_password", null)));
    }

    @Test
    public void aStoredSessionIsRestoredAtStart() throws Exception {
        // what an earlier sign-in left behind
        app.getSharedPreferences(State.PREFS_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString("user_email", "jan@example.com")
                .putString("user_password", SimpleCrypto.encrypt("YOUR_ENCRYPTION_KEY", "jan123")).commit();
        TabsMainActivity tabs = launch();
        Intent[] gate = new Intent[1];
        ShowSplashActivity splash = splashFromStart(tabs, gate);
        // The splash finishes by itself, signing in with the stored email and decrypted password.
        waitUntil(splash::isFinishing);
        assertTrue(app.isUserSignedIn());
        assertEquals("Jan", app.getCurrentUser().getName());
    }

    @Test
    public void signOutFromTheProfileGatesToTheSplashAgain() {
        signIn("ola@example.com", "ola123");
        TabsMainActivity tabs = launch();
        tabs.getTabHost().setCurrentTabByTag("profile");
        ShowProfileActivity profile = (ShowProfileActivity) tabs.getLocalActivityManager().getActivity("profile");
        waitUntil(() -> "Ola".equals(((TextView) profile.findViewById(R.id.user_name)).getText().toString()));
        click(profile, R.id.signout_button);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming sign-out clears the session and restarts the tab host, which gates to the
        // splash again.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !app.isUserSignedIn());
        Intent again = nextStarted();
        assertEquals(TabsMainActivity.class.getName(), again.getComponent().getClassName());
        open(again, TabsMainActivity.class);
        open(nextStarted(), ShowSplashActivity.class);
    }

    @Test
    public void theGateClosesAScreenLeftSignedOutAndReloadsOneSignedIn() {
        TabsMainActivity tabs = launch();
        Intent[] gate = new Intent[1];
        ShowSplashActivity splash = splashFromStart(tabs, gate);
        // Finishing the splash without signing in and returning that result closes the stream tab.
        splash.finish();
        ShowStreamActivity stream = streamTab(tabs);
        returnResult(stream, gate[0], splash);
        assertTrue(stream.isFinishing());

        // an ItemLoader screen: the profile reloads after a sign-in through the gate
        ShowProfileActivity profile = Robolectric.buildActivity(ShowProfileActivity.class).create().get();
        // Creating the profile while signed out starts the splash gate.
        Intent request = nextStarted();
        assertEquals(ShowSplashActivity.class.getName(), request.getComponent().getClassName());
        signIn("jan@example.com", "jan123");
        profile = Robolectric.buildActivity(ShowProfileActivity.class).setup().get();
        ShowProfileActivity shown = profile;
        ShowSplashActivity done = Robolectric.buildActivity(ShowSplashActivity.class).get();
        // The gate request goes back to a profile built after signing in, and that profile then
        // reloads to show the signed-in user's name.
        returnResult(shown, request, done);
        waitUntil(() -> "Jan".equals(((TextView) shown.findViewById(R.id.user_name)).getText().toString()));
    }
}
