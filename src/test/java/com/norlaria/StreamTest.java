/*
 * Drives the stream screens from start to finish. Each test first writes data as one user through
 * the model's static network calls (Place, StreamItem, Comment), then switches user with signIn.
 * It then opens TabsMainActivity or a ShowStreamItemActivity and waits for the asynchronous loads
 * before asserting on list rows, started intents and result codes. The private helpers find the
 * stream list inside the tab host's "stream" activity and read row text by adapter position. Data
 * written earlier in a test is what later steps of the same test look for, so the order of steps
 * inside each test matters.
 */
package com.norlaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlaria.model.Comment;
import com.norlaria.model.Place;
import com.norlaria.model.StreamItem;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StreamTest extends AppTestBase {

    /**
     * Takes the first place on page 1 of the place list; the later place_name assertions expect it
     * to be Kawiarnia Pod Lipą.
     */
    private String cafeId() throws Exception {
        return Place.fetchPlaces(app, 1).get(0).getId();
    }

    private ListView streamList(TabsMainActivity tabs) {
        return ((ShowStreamActivity) tabs.getLocalActivityManager().getActivity("stream")).getListView();
    }

    /**
     * getChildAt counts only laid-out rows, starting from the first visible one, so the adapter
     * position is shifted by getFirstVisiblePosition. For example, first visible 8 and position 11
     * give child 3. The row must be on screen, or getChildAt returns null and this throws.
     */
    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id)).getText().toString();
    }

    @Test
    public void theNearbyStreamShowsEachTypeAndPagesOnScroll() throws Exception {
        signIn("jan@example.com", "jan123");
        String cafe = cafeId();
        // One check-in followed by eleven posts gives twelve items. Newest first, Wpis 11 down to
        // Wpis 1 take positions 0 to 10 and the check-in takes 11, so the last two only arrive
        // with page 2.
        Place.postCheckin(cafe, false, false, app);
        for (int i = 1; i <= 11; i++) {
            assertEquals("201", Place.postPost(cafe, "Wpis " + i, app));
        }
        // The stream is then viewed as a different user from the author.
        signIn("ola@example.com", "ola123");
        TabsMainActivity tabs = launch();
        ListView list = streamList(tabs);
        // Waits until at least two rows are drawn and the top one shows the newest post.
        waitForList(tabs.getLocalActivityManager().getActivity("stream"), () -> list.getChildCount() > 1 && rowText(list, 0, R.id.content).equals("Wpis 11"));
        assertEquals("Jan", rowText(list, 0, R.id.user_name));
        assertEquals("Kawiarnia Pod Lipą", rowText(list, 0, R.id.place_name));

        // the eleventh and twelfth items come with page 2, when the pending row is scrolled to
        list.setSelection(list.getAdapter().getCount() - 1);
        // Selecting the last row triggers page 2. This waits until it has been appended and
        // position 11 holds the oldest item, the check-in.
        waitUntil(() -> list.getAdapter().getCount() >= 12 && ((StreamItem) list.getAdapter().getItem(11)).getType().equals(StreamItem.TYPE_CHECKIN));
        // Only visible rows have views, so the list is scrolled to 11 and the test waits until 11
        // falls inside the visible range before rowText reads it.
        list.setSelection(11);
        waitUntil(() -> list.getLastVisiblePosition() >= 11 && list.getFirstVisiblePosition() <= 11);
        assertEquals("Zrobił czekin", rowText(list, 11, R.id.content));
    }

    @Test
    public void aStreamItemShowsItsAuthorPlaceAndComments() throws Exception {
        signIn("jan@example.com", "jan123");
        String cafe = cafeId();
        Place.postPost(cafe, "Świetna kawa", app);
        signIn("ola@example.com", "ola123");
        TabsMainActivity tabs = launch();
        ListView list = streamList(tabs);
        waitForList(tabs.getLocalActivityManager().getActivity("stream"), () -> list.getAdapter().getCount() > 1 && list.getChildCount() > 1);
        // Clicking the newest row, Jan's post, is what starts ShowStreamItemActivity.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShowStreamItemActivity item = openNext(ShowStreamItemActivity.class);
        // The description is filled in only after the item loads, so the test waits for it before
        // checking the other fields.
        waitUntil(() -> "Świetna kawa".equals(((TextView) item.findViewById(R.id.description)).getText().toString()));
        assertEquals("Jan", ((TextView) item.findViewById(R.id.user_name)).getText().toString());
        assertEquals("Kawiarnia Pod Lipą", ((TextView) item.findViewById(R.id.place_name)).getText().toString());
        // The delete icon stays hidden because the viewer, Ola, did not write the item.
        assertEquals(View.GONE, item.findViewById(R.id.delete_icon).getVisibility());

        click(item, R.id.relative_1);
        Intent user = nextStarted();
        assertEquals(ShowUserActivity.class.getName(), user.getComponent().getClassName());
        // The place link must pass the place id as the "placeId" extra.
        click(item, R.id.place_name);
        Intent place = nextStarted();
        assertEquals(TabsPlaceActivity.class.getName(), place.getComponent().getClassName());
        assertEquals(cafe, place.getStringExtra("placeId"));

        // a photo item opens its picture full size
        assertEquals("200", Place.postPhoto(cafe, newImage(), app));
        // Page 1 with an empty filter map is newest first, so item 0 is the photo just uploaded.
        String photoId = StreamItem.fetchStreamItems(new java.util.HashMap<>(), app, 1).get(0).getId();
        ShowStreamItemActivity photo = Robolectric.buildActivity(ShowStreamItemActivity.class,
                new Intent().putExtra("streamItemId", photoId)).setup().get();
        // The image gets its click listener only once the item has loaded; clicking before that
        // would start nothing.
        waitUntil(() -> photo.findViewById(R.id.item_image).hasOnClickListeners());
        click(photo, R.id.item_image);
        Intent full = nextStartOf(ShowWebViewActivity.class);
        // The full-size view opens the original picture, not the thumbnail, and marks it as
        // photo-only with the string "true".
        assertTrue(full.getStringExtra("contentUrl").endsWith("/original/photo.jpg"));
        assertEquals("true", full.getStringExtra("justPhoto"));
    }

    @Test
    public void commentingReloadsTheItemWithTheComment() throws Exception {
        signIn("ola@example.com", "ola123");
        String cafe = cafeId();
        Place.postPost(cafe, "Kto na kawę?", app);
        String postId = StreamItem.fetchStreamItems(new java.util.HashMap<>(), app, 1).get(0).getId();
        ShowStreamItemActivity item = Robolectric.buildActivity(ShowStreamItemActivity.class,
                new Intent().putExtra("streamItemId", postId)).setup().get();
        // A count of "(0)" shows that the item and its empty comment list have loaded.
        waitUntil(() -> "(0)".equals(((TextView) item.findViewById(R.id.comment_count)).getText().toString()));
        click(item, R.id.comment_button);
        Intent request = nextStarted();
        // Builds the comment screen from the very intent the item started, so its result can be
        // routed back below.
        NewCommentActivity comment = open(request, NewCommentActivity.class);

        // Sending with an empty text must only show a toast and leave the screen open.
        click(comment, R.id.send_post);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Jeszcze nic nie napisałeś", ShadowToast.getTextOfLatestToast());
        assertTrue(!comment.isFinishing());

        type(comment, R.id.edit_text, "Ja!");
        click(comment, R.id.send_post);
        assertFalse(comment.findViewById(R.id.send_post).isEnabled()); // no second tap gets through
        // The screen finishes by itself once the comment is accepted.
        waitUntil(comment::isFinishing);
        // Feeding the result back to the item screen is what makes it reload.
        returnResult(item, request, comment);
        // Position 0 is the item itself and each comment follows it, so 2 means exactly one
        // comment.
        waitUntil(() -> item.getListView().getAdapter().getCount() == 2);
        Comment c = (Comment) item.getListView().getAdapter().getItem(1);
        assertEquals("Ja!", c.getDescription());
        assertEquals("(1)", ((TextView) item.findViewById(R.id.comment_count)).getText().toString());
    }

    /**
     * Builds a MenuItem for onContextItemSelected without inflating a menu. The proxy answers only
     * getItemId, and getMenuInfo with an AdapterContextMenuInfo whose position and id are both
     * position. Any other method gets null, which throws for a primitive return type, so the code
     * under test may call only these two.
     */
    private static MenuItem contextItem(int id, View row, int position) {
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position, position);
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] {MenuItem.class},
                (proxy, method, args) -> method.getName().equals("getItemId") ? (Object) id
                        : method.getName().equals("getMenuInfo") ? info : null);
    }

    private static int positionOf(ListView list, String id) {
        // Stops before the last adapter entry, the pending row, which holds no StreamItem.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            if (((StreamItem) list.getAdapter().getItem(i)).getId().equals(id)) {
                return i;
            }
        }
        // Also returned when the item is not loaded yet or the adapter is empty, which the waits
        // below rely on.
        return -1;
    }

    @Test
    public void ownPostsAndCommentsCanBeDeleted() throws Exception {
        signIn("jan@example.com", "jan123");
        String cafe = cafeId();
        Place.postPost(cafe, "Do usunięcia", app);
        String postId = StreamItem.fetchStreamItems(new java.util.HashMap<>(), app, 1).get(0).getId();
        // The post gets two comments, Jan's first and then Ola's, so they sit at positions 1 and 2
        // under the item header.
        Comment.postComment(postId, "Komentarz Jana", app);
        signIn("ola@example.com", "ola123");
        Comment.postComment(postId, "Komentarz Oli", app);

        // Ola: her own comment can go; Jan's opens his profile
        ShowStreamItemActivity asOla = Robolectric.buildActivity(ShowStreamItemActivity.class,
                new Intent().putExtra("streamItemId", postId)).setup().get();
        ListView comments = asOla.getListView();
        // Three entries: the item header and the two comments.
        waitUntil(() -> comments.getAdapter().getCount() == 3);
        assertFalse(comments.showContextMenuForChild(comments.getChildAt(0))); // the header has no menu
        // Position 1 is Jan's comment. As Ola, show_profile there must start ShowUserActivity.
        asOla.onContextItemSelected(contextItem(R.id.show_profile, null, 1));
        Intent profile = nextStarted();
        assertEquals(ShowUserActivity.class.getName(), profile.getComponent().getClassName());
        // Position 2 is Ola's own comment. Deleting it should leave two entries and lower the
        // shown count to one.
        asOla.onContextItemSelected(contextItem(R.id.delete_comment, null, 2));
        waitUntil(() -> comments.getAdapter().getCount() == 2);
        assertEquals("(1)", ((TextView) asOla.findViewById(R.id.comment_count)).getText().toString());

        // Jan deletes his post from the stream; the stream reloads without it
        signIn("jan@example.com", "jan123");
        TabsMainActivity tabs = launch();
        ShowStreamActivity stream = (ShowStreamActivity) tabs.getLocalActivityManager().getActivity("stream");
        ListView list = stream.getListView();
        // The row must be both loaded and drawn before it can be clicked; the drawn check assumes
        // the list starts at its first row.
        waitForList(stream, () -> positionOf(list, postId) >= 0 && list.getChildCount() > positionOf(list, postId));
        int row = positionOf(list, postId);
        list.performItemClick(list.getChildAt(row), row, row);
        Intent request = nextStarted();
        ShowStreamItemActivity item = open(request, ShowStreamItemActivity.class);
        waitUntil(() -> item.findViewById(R.id.delete_icon).getVisibility() == View.VISIBLE);
        // Deleting asks for confirmation, so the dialog's positive button has to be pressed too.
        click(item, R.id.delete_icon);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(item::isFinishing);
        // RESULT_ITEM_DELETED is what tells the stream it must reload.
        assertEquals(ShowStreamItemActivity.RESULT_ITEM_DELETED, shadowOf(item).getResultCode());
        returnResult(stream, request, item);
        // Requiring a non-empty adapter stops the wait from passing on an empty list, where
        // positionOf would also give -1.
        waitUntil(() -> list.getAdapter().getCount() > 0 && positionOf(list, postId) < 0);
    }
}
