/*
 * Robolectric tests for profile, friendship, user search, contact invites and notification
 * screens, each running on an AppTestBase fixture. Each test first builds server-side state
 * through model calls such as Friendship.postCreate or Place.postCheckin, switching accounts with
 * signIn. It then drives the real activities and checks their views or the Intents they start.
 * profileTab and openRow are shared steps: the first opens the profile tab of the main tabs, and
 * the second turns a list position into a child view and a click. The nested Contacts provider
 * stands in for the address book in the contacts test.
 */
package com.norlaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norlaria.model.Comment;
import com.norlaria.model.Friendship;
import com.norlaria.model.Notification;
import com.norlaria.model.Place;
import com.norlaria.model.StreamItem;
import com.norlaria.model.User;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PeopleTest extends AppTestBase {

    /**
     * Switches the main tabs to the profile tab and returns its embedded activity once the user
     * name is filled and at least three option rows exist, since tests open rows 0 to 3.
     */
    private ShowProfileActivity profileTab() {
        TabsMainActivity tabs = launch();
        tabs.getTabHost().setCurrentTabByTag("profile");
        ShowProfileActivity profile = (ShowProfileActivity) tabs.getLocalActivityManager().getActivity("profile");
        waitUntil(() -> text(profile, R.id.user_name).length() > 0 && profile.getListView().getChildCount() >= 3);
        return profile;
    }

    /**
     * Opens list row `row` as a tap would and returns the activity whose start is expected, which
     * must be of class `expected`.
     */
    private <T extends Activity> T openRow(ListView list, int row, Class<T> expected) {
        // setSelection only asks for a scroll, so the wait that follows keeps going until the row
        // lies inside the visible window.
        list.setSelection(row);
        waitUntil(() -> list.getLastVisiblePosition() >= row && list.getFirstVisiblePosition() <= row);
        // ListView children hold only the visible rows, so the child index is the position minus
        // the first visible one; for row 3 with row 2 first visible, child 1 is clicked, and both
        // position and id are passed as 3.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        return openNext(expected);
    }

    /**
     * Fetches user id "2", which in these tests is the second seeded account, as seen by whoever
     * is signed in.
     */
    private User jan() throws Exception {
        return User.fetchUser("2", app.getCurrentUser(), app);
    }

    @Test
    public void theProfileShowsTheUsersStatsAndUnreadBadge() throws Exception {
        signIn("jan@example.com", "jan123");
        // As user 2, sends a friendship request to user 1, then switches to user 1 and checks in
        // at the first fetched place; the counts and badge below depend on this setup.
        Friendship.postCreate(User.fetchUser("1", app.getCurrentUser(), app), app);
        signIn("ola@example.com", "ola123");
        Place.postCheckin(Place.fetchPlaces(app, 1).get(0).getId(), false, false, app);
        ShowProfileActivity profile = profileTab();
        assertEquals("Ola", text(profile, R.id.user_name));
        assertEquals("Kawa i rower.", text(profile, R.id.description));
        assertEquals("#1", text(profile, R.id.stat1_n));
        assertEquals("5", text(profile, R.id.stat2_n));
        assertEquals("1", text(profile, R.id.stat4_n));
        ListView options = profile.getListView();
        // Row 3 may lie below the visible rows, so it is scrolled in and its child index is then
        // worked out from the first visible position.
        options.setSelection(3);
        waitUntil(() -> options.getLastVisiblePosition() >= 3);
        TextView badge = options.getChildAt(3 - options.getFirstVisiblePosition()).findViewById(R.id.rowCounter);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
        // The badge on row 3 must agree with the server's unread notification count.
        assertEquals(1, Notification.fetchUnreadCount(app));
    }

    @Test
    public void editingTheProfileUpdatesDescriptionAndAvatar() throws Exception {
        signIn("ola@example.com", "ola123");
        ShowProfileActivity profile = profileTab();
        click(profile, R.id.edit_profile_button);
        // The start request is kept because returnResult needs it to deliver the edit screen's
        // result to the profile.
        Intent request = nextStarted();
        EditProfileActivity edit = open(request, EditProfileActivity.class);
        waitUntil(() -> text(edit, R.id.user_name).equals("Ola"));
        type(edit, R.id.description, "Teraz herbata.");
        // A gallery pick is simulated so the submit also uploads an avatar; the assertion at the
        // end checks this.
        pickFromGallery(edit, R.id.select_photo_button);
        click(edit, R.id.submit_button);
        // The result code is read only once the activity is finishing, because it is set on
        // submit.
        waitUntil(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The confirmation toast and the refreshed description appear only after the profile
        // receives this result.
        returnResult(profile, request, edit);
        assertEquals("Twój profil został zaktualizowany.", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> text(profile, R.id.description).equals("Teraz herbata."));
        // Re-fetching the current user shows whether the server now stores an image for it.
        assertTrue(User.fetchCurrentUser(app).isImgFetched());
    }

    @Test
    public void myActivityAndMyFriendsOpenTheirItems() throws Exception {
        signIn("jan@example.com", "jan123");
        // Confirming as user 1 gives each side exactly one friend. The post by user 1 then becomes
        // the first row of that user's own stream.
        Friendship.postCreate(User.fetchUser("1", app.getCurrentUser(), app), app);
        signIn("ola@example.com", "ola123");
        Friendship.confirmFriendship(jan(), app);
        Place.postPost(Place.fetchPlaces(app, 1).get(0).getId(), "Mój wpis", app);
        ShowProfileActivity profile = profileTab();
        ListView options = profile.getListView();

        // Row 0 of the profile options is the user's own stream and row 1 is the friends list.
        ShowProfileStreamActivity mine = openRow(options, 0, ShowProfileStreamActivity.class);
        ListView items = mine.getListView();
        // More than one adapter item and more than one laid-out child are required before row 0 is
        // read.
        waitForList(mine, () -> items.getAdapter().getCount() > 1 && items.getChildCount() > 1);
        assertEquals("Mój wpis", ((TextView) items.getChildAt(0).findViewById(R.id.content)).getText().toString());
        items.performItemClick(items.getChildAt(0), 0, 0);
        // Only the start request is checked; the stream item screen itself is not opened.
        assertEquals(ShowStreamItemActivity.class.getName(), nextStarted().getComponent().getClassName());

        ShowProfileFriendsActivity friends = openRow(options, 1, ShowProfileFriendsActivity.class);
        ListView list = friends.getListView();
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals("Jan", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent user = nextStarted();
        // The single friend row opens user 2.
        assertEquals("2", user.getStringExtra("userId"));
    }

    @Test
    public void friendshipIsInvitedAcceptedAndShownOnBothSides() throws Exception {
        signIn("ola@example.com", "ola123");
        // Built straight from an Intent, bypassing the tabs; signIn later switches the current
        // user while this activity stays alive.
        ShowUserActivity janAsSeenByOla = Robolectric.buildActivity(ShowUserActivity.class, new Intent().putExtra("userId", "2")).setup().get();
        // The friendship line passes through the states invite, invited, received and confirmed;
        // each wait compares it with the text Friendship returns for that state.
        waitUntil(() -> text(janAsSeenByOla, R.id.friendship_text).equals(Friendship.getInviteText().toString()));
        assertEquals("Jan", text(janAsSeenByOla, R.id.user_name));
        click(janAsSeenByOla, R.id.friendship_positive);
        waitUntil(() -> text(janAsSeenByOla, R.id.friendship_text).equals(Friendship.getInvitedText().toString()));
        // While a request is pending, the negative button is labelled as a cancel.
        assertEquals(Friendship.getCancelButtonText().toString(), ((TextView) janAsSeenByOla.findViewById(R.id.friendship_negative)).getText().toString());

        // Jan opens the request from his notifications and accepts it
        signIn("jan@example.com", "jan123");
        // Row 0 of user 2's notifications is user 1's request, and clicking it opens user 1's
        // page.
        ShowProfileNotificationsActivity notes = Robolectric.buildActivity(ShowProfileNotificationsActivity.class).setup().get();
        ListView list = notes.getListView();
        waitForList(notes, () -> list.getAdapter().getCount() > 1 && list.getChildCount() > 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = nextStarted();
        assertEquals("1", open.getStringExtra("userId"));
        ShowUserActivity olaAsSeenByJan = open(open, ShowUserActivity.class);
        waitUntil(() -> text(olaAsSeenByJan, R.id.friendship_text).equals(Friendship.getReceivedText().toString()));
        click(olaAsSeenByJan, R.id.friendship_positive);
        waitUntil(() -> text(olaAsSeenByJan, R.id.friendship_text).equals(Friendship.getConfirmedText().toString()));
        // Accepting the request also marks user 2's notification read, so the unread count falls
        // to zero.
        waitUntil(() -> Notification.fetchUnreadCount(app) == 0);

        // Ola's view of Jan lists his friends, activity and achievements
        signIn("ola@example.com", "ola123");
        // On another user's page, rows 0, 1 and 2 open that user's stream, friends and
        // achievements, and each start carries the viewed user's id, "2".
        ListView lists = janAsSeenByOla.getListView();
        ShowProfileFriendsActivity friends = openRow(lists, 1, ShowProfileFriendsActivity.class);
        waitUntil(() -> friends.getListView().getChildCount() == 1);
        assertEquals("Ola", ((TextView) friends.getListView().getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("2", openRow(lists, 0, ShowUserStreamActivity.class).getIntent().getStringExtra("userId"));
        assertEquals("2", openRow(lists, 2, ShowUserAchievementsActivity.class).getIntent().getStringExtra("userId"));
    }

    @Test
    public void aSenderCancelsAndAReceiverDeclines() throws Exception {
        signIn("ola@example.com", "ola123");
        // User 1 invites user 2 and then cancels from the negative button, which brings the page
        // back to the invite state.
        Friendship.postCreate(jan(), app);
        ShowUserActivity jan = Robolectric.buildActivity(ShowUserActivity.class, new Intent().putExtra("userId", "2")).setup().get();
        waitUntil(() -> text(jan, R.id.friendship_text).equals(Friendship.getInvitedText().toString()));
        click(jan, R.id.friendship_negative);
        waitUntil(() -> text(jan, R.id.friendship_text).equals(Friendship.getInviteText().toString()));

        // A fresh request is sent because the first was cancelled; this time the receiver
        // declines, which also ends in the invite state.
        Friendship.postCreate(jan(), app);
        signIn("jan@example.com", "jan123");
        ShowUserActivity ola = Robolectric.buildActivity(ShowUserActivity.class, new Intent().putExtra("userId", "1")).setup().get();
        waitUntil(() -> text(ola, R.id.friendship_text).equals(Friendship.getReceivedText().toString()));
        click(ola, R.id.friendship_negative);
        waitUntil(() -> text(ola, R.id.friendship_text).equals(Friendship.getInviteText().toString()));
    }

    @Test
    public void findingUsersShowsTheirFriendshipStateAndInvites() throws Exception {
        signIn("ola@example.com", "ola123");
        Friendship.postCreate(jan(), app);
        TabsMainActivity tabs = launch();
        ShowStreamActivity stream = (ShowStreamActivity) tabs.getLocalActivityManager().getActivity("stream");
        // The menu item only records a start, so the users screen is built from that recorded
        // Intent, and the controller is kept for newIntent.
        shadowOf(stream).clickMenuItem(R.id.search_users);
        ActivityController<ShowUsersActivity> controller = Robolectric.buildActivity(ShowUsersActivity.class, nextStarted()).setup();
        ShowUsersActivity users = controller.get();
        ListView list = users.getListView();

        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "a");
        // The search is handed to the running activity through newIntent, so the same list and
        // title bar refresh in place.
        controller.newIntent(search);
        // The title shows the query. Three user rows are checked below, but the wait asks for at
        // least four children.
        waitUntil(() -> text(users, R.id.android_title_bar).equals("Wyniki dla \"a\".") && list.getChildCount() >= 4);
        // Ola, Jan and Ewa: her own row, a pending invitation and a stranger
        assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.description)).getText().toString());
        // The description under each result depends on the friendship state. The signed-in user's
        // own row shows none, user 2 is awaiting a reply, and the third row is open to an invite.
        assertEquals("Jeszcze nie odpowiedział na Twoje zaproszenie.", ((TextView) list.getChildAt(1).findViewById(R.id.description)).getText().toString());
        assertEquals("Zaproś do znajomości.", ((TextView) list.getChildAt(2).findViewById(R.id.description)).getText().toString());
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("2", nextStarted().getStringExtra("userId"));
        // The signed-in user's own page shows neither friendship button.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShowUserActivity own = open(nextStarted(), ShowUserActivity.class);
        waitUntil(() -> text(own, R.id.user_name).equals("Ola"));
        assertEquals(View.GONE, own.findViewById(R.id.friendship_positive).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.friendship_negative).getVisibility());

        // A query that matches nobody changes only the title.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zzz"));
        waitUntil(() -> text(users, R.id.android_title_bar).equals("Nie znaleziono użytkownika."));

        click(users, R.id.send_email);
        // Mail invites go through a chooser, so the mail Intent is read from the chooser's
        // EXTRA_INTENT extra.
        Intent chooser = nextStarted();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.invitation_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        click(users, R.id.contact_import);
        assertEquals(ShowUsersContactsActivity.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(users).clickMenuItem(R.id.search_users_on_fb);
        assertEquals(ShowUsersFacebookActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** The device's address book: two contacts, one of them with an e-mail address. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true lets Robolectric treat the provider as started.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The contacts list has two rows, with ids 7 and 8.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[] {BaseColumns._ID, ContactsContract.Contacts.DISPLAY_NAME});
                c.addRow(new Object[] {"7", "Anna Kowalska"});
                c.addRow(new Object[] {"8", "Bez Maila"});
                return c;
            }
            // Any other URI gets a cursor with the e-mail column. Only an Email query whose
            // selection ends in "= 7" gets a row, so contact 8 has no address; a selection ending
            // in "= 8" returns an empty cursor.
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Email.DATA});
            if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI) && selection.endsWith("= 7")) {
                c.addRow(new Object[] {"anna@example.com"});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // The provider is read-only: writes change nothing and report nothing affected.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsWithAnEmailAreInvitedByMail() {
        signIn("ola@example.com", "ola123");
        // Registering under ContactsContract.AUTHORITY routes the activity's contact queries to
        // the nested provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ShowUsersContactsActivity contacts = Robolectric.buildActivity(ShowUsersContactsActivity.class).setup().get();
        ListView list = contacts.getListView();
        // Exactly one row shows because contact 8, which has no e-mail address, is left out.
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals("Anna Kowalska", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The mail sits inside the chooser and is addressed to contact 7's e-mail, with the
        // invitation text as its body.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("anna@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(app.getString(R.string.invitation_email_body), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void facebookFriendsShowWhoIsHereAndOpenThem() {
        signIn("ewa@example.com", "ewa123");
        ShowUsersFacebookActivity fb = Robolectric.buildActivity(ShowUsersFacebookActivity.class).setup().get();
        ListView list = fb.getListView();
        // The three rows are scanned rather than taken by position, because their order is not
        // asserted.
        waitUntil(() -> list.getChildCount() == 3);
        String ola = null;
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.name)).getText().toString();
            if (name.equals("Ewa Nowak")) {
                ola = ((TextView) row.findViewById(R.id.description)).getText().toString();
                // Only the row whose name matches is clicked, and its description is kept for the
                // check below.
                list.performItemClick(row, i, i);
            }
        }
        assertTrue(ola.startsWith("Dodaj do znajomych"));
        // That row belongs to user 1, who is already registered here, so it opens that user's
        // page.
        assertEquals("1", nextStarted().getStringExtra("userId"));
    }

    @Test
    public void notificationsOpenByTypeAndAreMarkedRead() throws Exception {
        signIn("jan@example.com", "jan123");
        // User 2 posts, user 1 comments on the post, and switching back to user 2 leaves exactly
        // one unread notification.
        Place.postPost(Place.fetchPlaces(app, 1).get(0).getId(), "Wpis Jana", app);
        // The id of the first stream item is taken as the new post's id.
        String postId = StreamItem.fetchStreamItems(new HashMap<>(), app, 1).get(0).getId();
        signIn("ola@example.com", "ola123");
        Comment.postComment(postId, "Super!", app);
        signIn("jan@example.com", "jan123");
        assertEquals(1, Notification.fetchUnreadCount(app));
        ShowProfileActivity profile = profileTab();
        // Row 3 of the profile options opens the notifications screen.
        ShowProfileNotificationsActivity notes = openRow(profile.getListView(), 3, ShowProfileNotificationsActivity.class);
        ListView list = notes.getListView();
        waitForList(notes, () -> list.getAdapter().getCount() > 1 && list.getChildCount() > 1);
        // The unread marker shows on the new notification before it is opened.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.new_message_image).getVisibility());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = nextStarted();
        assertEquals(ShowStreamItemActivity.class.getName(), open.getComponent().getClassName());
        // A comment notification opens the commented stream item by its id.
        assertEquals(postId, open.getStringExtra("streamItemId"));
        // Opening it also brings the current user's e-mail count to zero, and the server's unread
        // count then follows.
        assertEquals(0, app.getCurrentUser().getEmailCount());
        waitUntil(() -> Notification.fetchUnreadCount(app) == 0);
    }
}
