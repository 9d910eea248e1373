/*
 * Robolectric tests, run against the test backend the base class provides, that cover pushed
 * notifications, sharing a checkin to a Facebook wall, the More tab's web pages and the exit
 * prompt on the main tabs. Each test signs a user in first. It then drives activities that
 * Robolectric builds or that it reads from a tab host's local activity manager, and follows the
 * intents and services they start. Pushes and network loads arrive asynchronously, so results are
 * read by polling screens and the server rather than asserted right after an action.
 */
package com.norlaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlaria.global.Routes;
import com.norlaria.model.Notification;
import com.norlaria.model.Place;
import com.norlaria.service.ServicePostOnFbWall;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PushShareMoreTest extends AppTestBase {

    /**
     * Looks a place up by exact name in the first page of fetched places. A missing name fails
     * with the name as the message, so a changed fixture shows up as a clear assertion instead of
     * a null pointer later.
     */
    private Place place(String name) throws Exception {
        for (Place p : Place.fetchPlaces(app, 1)) if (p.getName().equals(name)) return p;
        throw new AssertionError(name);
    }

    @Test
    public void aPushedQuestCompletionOpensItsScreenAndTheBadgeCounts() throws Exception {
        signIn("ola@example.com", "ola123");
        TabsMainActivity tabs = launch();
        Thread.sleep(1500); // the push socket reconnects once, a second after sign-in
        TextView badge = tabs.findViewById(R.id.tabsCounter);
        // The badge starts invisible, so the later check for "1" proves that the count came from
        // the pushed notification alone.
        assertEquals(View.INVISIBLE, badge.getVisibility());

        // The café checkin followed by the cinema checkin completes a quest worth 20 points. The
        // checkin screen built in between is open when the push arrives, so the broadcast has a
        // screen to reach.
        Place.postCheckin(place("Kawiarnia Pod Lipą").getId(), false, false, app);
        Place cinema = place("Kino Luna");
        // Moves the device location to the cinema so that the second checkin is made from the
        // place itself.
        moveTo(cinema.getLat(), cinema.getLng());
        ShowCheckinCreatedActivity shown = Robolectric.buildActivity(ShowCheckinCreatedActivity.class,
                new Intent().putExtra("place_name", cinema.getName()).putExtra("message", "ok")).setup().get();
        Place.postCheckin(cinema.getId(), false, false, app);

        // the push reaches State, the broadcast reaches the open screen, which shows the quest
        Intent completed = nextStarted();
        assertEquals(ShowNotQuestCompletedActivity.class.getName(), completed.getComponent().getClassName());
        ShowNotQuestCompletedActivity screen = open(completed, ShowNotQuestCompletedActivity.class);
        // Points load after the screen opens, so the test polls instead of reading the view once.
        waitUntil(() -> "20".equals(((TextView) screen.findViewById(R.id.points_count)).getText().toString()));
        waitUntil(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1"));
        // addNotification told the server the notification was seen, not read
        waitUntil(() -> {
            try {
                // get(0) throws while the list is still empty or the request fails; returning
                // false keeps the poll going instead of failing the test.
                return Notification.fetchNotifications(app, 1).get(0).getPreviewedAt() != null;
            } catch (Exception e) {
                return false;
            }
        });
        // The unread count is still 1 because previewing a notification does not mark it read.
        assertEquals(1, Notification.fetchUnreadCount(app));
        // The checkin screen that received the broadcast stays open, so the quest screen is
        // started on top of it rather than replacing it.
        assertFalse(shown.isFinishing());
    }

    @Test
    public void aPushedFriendInviteOpensTheInviteScreen() throws Exception {
        signIn("ola@example.com", "ola123");
        Robolectric.buildActivity(ShowCheckinCreatedActivity.class,
                new Intent().putExtra("place_name", "Kino Luna").putExtra("message", "ok")).setup();
        Thread.sleep(1500); // the push socket reconnects once, a second after sign-in
        // Jan invites Ola from his own phone
        HttpURLConnection invite = (HttpURLConnection) new URL(Routes.postFriendshipUrl()).openConnection();
        // The Basic authorization header is built by hand for the second test user, so the invite
        // is sent as that user while the app stays signed in as the first.
        invite.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("jan@example.com:jan123".getBytes()));
        invite.setDoOutput(true);
        // The URL-encoded form body is friendship[receiver_id]=1, which names the signed-in user
        // as the receiver.
        invite.getOutputStream().write("friendship%5Breceiver_id%5D=1".getBytes());
        // A 201 response confirms the friendship was stored before the test waits for its push.
        assertEquals(201, invite.getResponseCode());

        ShowNotFriendInviteActivity screen = openNext(ShowNotFriendInviteActivity.class);
        waitUntil(() -> text(screen, R.id.description).equals("Jan zaprasza Cię do grona znajomych."));
        click(screen, R.id.dismiss_button);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sharingOnFacebookPostsToTheWallAndClosesTheScreen() {
        signIn("ola@example.com", "ola123");
        ShowCheckinCreatedActivity shown = Robolectric.buildActivity(ShowCheckinCreatedActivity.class,
                new Intent().putExtra("place_name", "Kino Luna").putExtra("place_id", "14").putExtra("message", "ok")).setup().get();
        click(shown, R.id.share_facebook);
        // Idling the main looper runs the click's posted work, so the service start is recorded
        // before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent post = shadowOf(app).getNextStartedService();
        assertEquals(ServicePostOnFbWall.class.getName(), post.getComponent().getClassName());
        assertEquals("Kino Luna", post.getStringExtra("name"));
        // Robolectric only records the started service, so the test runs it by hand with flags 0
        // and start id 1. The screen finishes and the toast appears only after this runs.
        Robolectric.buildService(ServicePostOnFbWall.class, post).create().startCommand(0, 1);
        waitUntil(shown::isFinishing);
        assertEquals("umieszczono na Facebook'u", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingAnAchievementThatDidNotLoadDoesNothing() {
        signIn("ola@example.com", "ola123");
        // Pointing the host at a port with no listener leaves both screens without achievement
        // data. Both are built from the same intent.
        System.setProperty("norlaria.host", "http://127.0.0.1:1/"); // the server cannot be reached
        Intent lost = new Intent().putExtra("achievementId", "1");
        ShowAchievementActivity achievement = Robolectric.buildActivity(ShowAchievementActivity.class, lost).setup().get();
        ShowNotQuestCompletedActivity completed = Robolectric.buildActivity(ShowNotQuestCompletedActivity.class, lost).setup().get();
        click(achievement, R.id.share_facebook);
        click(completed, R.id.share_facebook);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // No service start is recorded, which shows that neither share button acts when its data
        // failed to load.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void theMoreTabOpensTheStandInsPages() throws Exception {
        signIn("ola@example.com", "ola123");
        TabsMainActivity tabs = launch();
        tabs.getTabHost().setCurrentTabByTag("more");
        ShowMoreActivity more = (ShowMoreActivity) tabs.getLocalActivityManager().getActivity("more");
        ListView list = more.getListView();
        // The three rows bind after the tab opens, so the test waits for exactly three children
        // before clicking.
        waitUntil(() -> list.getChildCount() == 3);
        // Each row gives the expected title bar text, the path appended to the backend base URL,
        // and a text that the served page must contain.
        String[][] expected = {{"Info", "info", "Pomoc"}, {"Ranking", "users", "Ola"}, {"Warunki", "terms", "Regulamin"}};
        for (int i = 0; i < 3; i++) {
            list.performItemClick(list.getChildAt(i), i, i);
            ShowWebViewActivity page = openNext(ShowWebViewActivity.class);
            assertEquals(expected[i][0], ((TextView) page.findViewById(R.id.android_title_bar)).getText().toString());
            String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
            assertEquals(backend.baseUrl() + expected[i][1], url);
            // Fetches the page directly to prove the URL serves real content, not only that the
            // WebView was pointed at it.
            try (InputStream in = new URL(url).openStream()) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(expected[i][2]));
            }
        }
        // With justPhoto set to the string "true", the screen loads generated HTML that wraps the
        // image address. That is why the check reads loadDataWithBaseURL data instead of the last
        // loaded URL.
        ShowWebViewActivity photo = Robolectric.buildActivity(ShowWebViewActivity.class, new Intent()
                .putExtra("contentUrl", backend.baseUrl() + "uploads/photos/1/original/photo.jpg").putExtra("contentTitle", "Foto")
                .putExtra("justPhoto", "true")).setup().get();
        String html = shadowOf((WebView) photo.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<img src=\"" + backend.baseUrl() + "uploads/photos/1/original/photo.jpg\""));
    }

    @Test
    public void backOnAMainTabAsksBeforeExiting() {
        signIn("ola@example.com", "ola123");
        TabsMainActivity tabs = launch();
        Activity stream = tabs.getLocalActivityManager().getActivity("stream");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // onKeyDown returning true means the tab consumed Back and showed a confirmation instead
        // of closing.
        assertTrue(stream.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Na pewno chcesz wyjść z Loktera?", shadowOf(ask).getMessage().toString());
        // The negative button dismisses the prompt, and the tab host stays open.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(tabs.isFinishing());
        stream.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The positive button finishes both the stream tab and its tab host, so Back on a main tab
        // exits the whole tabbed screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(stream.isFinishing());
        assertTrue(tabs.isFinishing());
    }
}
