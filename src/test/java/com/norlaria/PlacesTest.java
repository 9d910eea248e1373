/*
 * Robolectric tests for the places screens: the nearby list, creating a place, and the tabs of one
 * place (header, quests, map, check-in, posts and photos). openPlace builds the place tabs
 * straight from a place id. tab switches the host to a tag, takes the embedded child under the
 * same tag, and waits until its header name has loaded. The check-in, post and photo flows keep
 * each start request so that returnResult can deliver the child's result to the stream tab, which
 * then switches tabs or starts a follow-up screen.
 */
package com.norlaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.norlaria.model.Place;
import com.norlaria.model.PlaceCategory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PlacesTest extends AppTestBase {

    private TabsPlaceActivity openPlace(String placeId) {
        // Only the place id is passed; the header and tab contents are loaded from it.
        return Robolectric.buildActivity(TabsPlaceActivity.class, new Intent().putExtra("placeId", placeId)).setup().get();
    }

    private Activity tab(TabsPlaceActivity place, String tag) {
        place.getTabHost().setCurrentTabByTag(tag);
        Activity child = place.getLocalActivityManager().getActivity(tag);
        // Every tab's layout here has a name header, and its text filling in marks the tab as
        // loaded.
        waitUntil(() -> ((TextView) child.findViewById(R.id.name)).getText().length() > 0);
        return child;
    }

    @Test
    public void nearbyPlacesAreListedNearestFirstAndOpen() {
        signIn("ola@example.com", "ola123");
        TabsMainActivity tabs = launch();
        tabs.getTabHost().setCurrentTabByTag("places");
        ShowPlacesActivity places = (ShowPlacesActivity) tabs.getLocalActivityManager().getActivity("places");
        ListView list = places.getListView();
        // At least four places must be in the adapter and two rows laid out, as rows 0 and 1 are
        // read.
        waitForList(places, () -> list.getAdapter().getCount() >= 4 && list.getChildCount() >= 2);
        assertEquals("Kawiarnia Pod Lipą", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("Kino Luna", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
        // The distance shows two decimals followed by " km".
        assertEquals("1.13 km", ((TextView) list.getChildAt(1).findViewById(R.id.distance)).getText().toString());
        Place first = (Place) list.getAdapter().getItem(0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = nextStarted();
        assertEquals(TabsPlaceActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(first.getId(), open.getStringExtra("placeId"));
        // The latitude extra defaults to 0 when missing, so an absent extra fails against the
        // place's latitude within 1e-9.
        assertEquals(first.getLat(), open.getDoubleExtra("placeLatitude", 0), 1e-9);
    }

    @Test
    public void aNewPlaceIsCreatedWithItsCategoryAndOpens() {
        signIn("ola@example.com", "ola123");
        TabsMainActivity tabs = launch();
        tabs.getTabHost().setCurrentTabByTag("places");
        ShowPlacesActivity places = (ShowPlacesActivity) tabs.getLocalActivityManager().getActivity("places");
        shadowOf(places).clickMenuItem(R.id.new_place);
        NewPlaceActivity form = openNext(NewPlaceActivity.class);
        Spinner category = form.findViewById(R.id.select_category);
        waitUntil(() -> category.getAdapter().getCount() > 5);
        // The spinner index is found by category name; if no name matches, cafe stays -1.
        int cafe = -1;
        for (int i = 0; i < category.getAdapter().getCount(); i++) {
            if (((PlaceCategory) category.getAdapter().getItem(i)).getName().equals("Kawiarnia")) cafe = i;
        }
        category.setSelection(cafe);

        // Submitting without a name gives a toast and leaves the form open.
        click(form, R.id.button_submit);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Nazwa nie może być pusta"));
        assertFalse(form.isFinishing());

        type(form, R.id.edit_place_name, "Nowa Kawiarnia");
        type(form, R.id.edit_place_desc, "Pachnie kawą");
        click(form, R.id.button_submit);
        // A valid submit finishes the form and starts the new place's tabs, whose header must show
        // the new name.
        waitUntil(form::isFinishing);
        assertEquals("Utworzono nowe miejsce", ShadowToast.getTextOfLatestToast());
        TabsPlaceActivity place = open(nextStarted(), TabsPlaceActivity.class);
        Activity stream = tab(place, "place_stream");
        assertEquals("Nowa Kawiarnia", text(stream, R.id.name));
    }

    @Test
    public void aPlaceShowsItsHeaderOnEveryTabAndBothPinsOnTheMap() throws Exception {
        signIn("ola@example.com", "ola123");
        // The third fetched place is used, and both the header and two quests are expected for it.
        Place museum = Place.fetchPlaces(app, 1).get(2);
        TabsPlaceActivity place = openPlace(museum.getId());
        for (String tag : new String[] {"place_stream", "place_quests", "place_posts", "place_photos"}) {
            assertEquals("Muzeum Miasta", text(tab(place, tag), R.id.name));
        }
        Activity quests = tab(place, "place_quests");
        waitUntil(() -> ((ListView) quests.findViewById(android.R.id.list)).getAdapter().getCount() == 2);
        place.getTabHost().setCurrentTabByTag("place_map");
        Activity map = place.getLocalActivityManager().getActivity("place_map");
        assertEquals("Muzeum Miasta", text(map, R.id.name));
        // The map tab has no check-in button.
        assertNull(map.findViewById(R.id.place_checkin_button));
        MapView mapView = map.findViewById(R.id.mapview);
        // Two overlays are expected, one pin for the place and one for the device position.
        assertEquals(2, mapView.getOverlays().size());
        // The map is centred halfway between the place and LAT, in microdegrees with 2 allowed
        // either way; for 52.0 and 52.2 that is (52000000 + 52200000) / 2 = 52100000.
        assertEquals((int) ((museum.getLat() * 1e6 + LAT * 1e6) / 2), mapView.getMapCenter().getLatitudeE6(), 2);
    }

    @Test
    public void checkInShowsTheServersMessageAndASecondOneIsRefused() throws Exception {
        signIn("ola@example.com", "ola123");
        Place cafe = Place.fetchPlaces(app, 1).get(0);
        TabsPlaceActivity place = openPlace(cafe.getId());
        Activity stream = tab(place, "place_stream");
        click(stream, R.id.place_checkin_button);
        Intent request = nextStarted();
        NewCheckinActivity checkin = open(request, NewCheckinActivity.class);
        assertEquals("Kawiarnia Pod Lipą", text(checkin, R.id.name));
        click(checkin, R.id.checkin_button);
        // The button is disabled as soon as it is tapped, before the request completes.
        assertFalse(checkin.findViewById(R.id.checkin_button).isEnabled()); // no second tap gets through
        waitUntil(checkin::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(checkin).getResultCode());
        // Once the stream tab receives RESULT_OK, it starts the check-in summary with the server's
        // message and switches the host to the quests tab.
        returnResult(stream, request, checkin);
        Intent created = nextStarted();
        assertEquals(ShowCheckinCreatedActivity.class.getName(), created.getComponent().getClassName());
        assertTrue(created.getStringExtra("message").startsWith("Zdobywasz punkty do rankingu."));
        ShowCheckinCreatedActivity shown = open(created, ShowCheckinCreatedActivity.class);
        assertEquals("Kawiarnia Pod Lipą", text(shown, R.id.name));
        assertEquals("place_quests", place.getTabHost().getCurrentTabTag());

        // within the cool-down: refused, nothing shown, and the button counts the check-ins
        NewCheckinActivity again = open(new Intent(app, NewCheckinActivity.class).putExtra("placeId", cafe.getId()), NewCheckinActivity.class);
        click(again, R.id.checkin_button);
        waitUntil(again::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        Activity quests = place.getLocalActivityManager().getActivity("place_quests");
        shadowOf(quests).clickMenuItem(R.id.refresh);
        // After a refresh the button shows the check-in count and stays disabled.
        waitUntil(() -> text(quests, R.id.place_checkin_button).equals("× 1"));
        assertFalse(quests.findViewById(R.id.place_checkin_button).isEnabled());
    }

    @Test
    public void aPostAtAPlaceAppearsOnItsPostsTab() throws Exception {
        signIn("ola@example.com", "ola123");
        Place cafe = Place.fetchPlaces(app, 1).get(0);
        TabsPlaceActivity place = openPlace(cafe.getId());
        Activity stream = tab(place, "place_stream");
        click(stream, R.id.place_post_button);
        Intent request = nextStarted();
        NewPostActivity post = open(request, NewPostActivity.class);
        click(post, R.id.send_post);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // An empty post shows a toast instead of being sent.
        assertEquals("Jeszcze nic nie napisałeś", ShadowToast.getTextOfLatestToast());
        type(post, R.id.edit_text, "Najlepsze ciasto w mieście");
        click(post, R.id.send_post);
        waitUntil(post::isFinishing);
        // Once the stream tab receives the result, the host switches to the posts tab, and the new
        // post is then awaited as its first row.
        returnResult(stream, request, post);
        assertEquals("place_posts", place.getTabHost().getCurrentTabTag());
        Activity postsTab = place.getLocalActivityManager().getActivity("place_posts");
        ListView posts = postsTab.findViewById(android.R.id.list);
        waitForList(postsTab, () -> posts.getChildCount() > 1 && ((TextView) posts.getChildAt(0).findViewById(R.id.content)).getText().toString().equals("Najlepsze ciasto w mieście"));
    }

    @Test
    public void aPhotoFromTheGalleryAppearsOnThePhotosTabAndOpensFullSize() throws Exception {
        signIn("ola@example.com", "ola123");
        // The fourth fetched place is used.
        Place stadium = Place.fetchPlaces(app, 1).get(3);
        TabsPlaceActivity place = openPlace(stadium.getId());
        Activity stream = tab(place, "place_stream");

        click(stream, R.id.place_photo_button);
        NewPhotoActivity empty = open(nextStarted(), NewPhotoActivity.class);
        click(empty, R.id.send_photo);
        // Submitting with no photo still finishes the activity, and the failure shows only as a
        // toast.
        waitUntil(empty::isFinishing);
        assertEquals("Nie udało się dodać zdjęcia. nie wybrałeś zdjęcia", ShadowToast.getTextOfLatestToast());

        click(stream, R.id.place_photo_button);
        Intent request = nextStarted();
        NewPhotoActivity photo = open(request, NewPhotoActivity.class);
        // A gallery pick supplies the photo; once the result is returned, the host switches to the
        // photos tab.
        pickFromGallery(photo, R.id.make_photo);
        click(photo, R.id.send_photo);
        waitUntil(photo::isFinishing);
        assertEquals("Dziękujemy za opublikowanie zdjęcia.\nZdobywasz punkty do rankingu.", ShadowToast.getTextOfLatestToast());
        returnResult(stream, request, photo);
        assertEquals("place_photos", place.getTabHost().getCurrentTabTag());
        Activity photos = place.getLocalActivityManager().getActivity("place_photos");
        GridView grid = photos.findViewById(R.id.gridview);
        waitForList(photos, () -> grid.getAdapter().getCount() > 1 && grid.getChildCount() > 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent full = nextStarted();
        assertEquals(ShowWebViewActivity.class.getName(), full.getComponent().getClassName());
        // Tapping a thumbnail opens the full-size image in a web view; its URL contains
        // "/original/" and justPhoto is the string "true".
        assertTrue(full.getStringExtra("contentUrl").contains("/original/"));
        assertEquals("true", full.getStringExtra("justPhoto"));
    }
}
