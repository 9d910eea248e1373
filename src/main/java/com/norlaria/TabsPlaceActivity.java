package com.norlaria;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

/**
 * One place as tabs: its activities, quests, posts, photos and map. Each tab gets this screen's
 * extras, so it knows the place by its "placeId".
 */
public class TabsPlaceActivity extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_tabs_frame_place);
		TabHost tabHost = getTabHost();
		addTab(tabHost, "place_stream", R.layout.tab_place_activities, ShowPlaceStreamActivity.class);
		addTab(tabHost, "place_quests", R.layout.tab_place_quests, ShowPlaceQuestsActivity.class);
		addTab(tabHost, "place_posts", R.layout.tab_place_posts, ShowPlacePostsActivity.class);
		addTab(tabHost, "place_photos", R.layout.tab_place_photos, ShowPlacePhotosActivity.class);
		addTab(tabHost, "place_map", R.layout.tab_place_map, ShowPlaceMapActivity.class);
	}

	private void addTab(TabHost tabHost, String tag, int indicatorLayout, Class<?> activity) {
		View indicator = getLayoutInflater().inflate(indicatorLayout, getTabWidget(), false);
		Intent content = new Intent(this, activity);
		if (getIntent().getExtras() != null) {
			content.putExtras(getIntent().getExtras());
		}
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator).setContent(content));
	}
}
