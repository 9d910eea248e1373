package com.norlaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.norlaria.model.Place;

import org.junit.Test;

public class PlacesTest extends AppTestBase {

    @Test
    public void nearbyPlacesAreListedNearestFirstAndOpen() {
        signIn("ola@example.com", "ola123");
        TabsMainActivity tabs = launch();
        tabs.getTabHost().setCurrentTabByTag("places");
        ShowPlacesActivity places = (ShowPlacesActivity) tabs.getLocalActivityManager().getActivity("places");
        ListView list = places.getListView();
        waitUntil(() -> list.getAdapter().getCount() > 1 && list.getChildCount() > 0);
        Place first = (Place) list.getAdapter().getItem(0);
        assertEquals("Kawiarnia Pod Lipą", first.getName());
        TextView name = list.getChildAt(0).findViewById(R.id.name);
        assertEquals("Kawiarnia Pod Lipą", name.getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = nextStarted();
        assertEquals(TabsPlaceActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(first.getId(), open.getStringExtra("placeId"));
        assertTrue(open.getDoubleExtra("placeLatitude", 0) > 52);
    }
}
