package com.norlaria;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import com.norlaria.global.State;

/**
 * The launcher: stream, places, profile and more as tabs. The profile tab's indicator carries the
 * unread counter, which follows pushed notifications.
 */
public class TabsMainActivity extends TabActivity {
	private BroadcastReceiver alertReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_tabs_frame_main);
		TabHost tabHost = getTabHost();
		addTab(tabHost, "stream", R.layout.tab_stream, ShowStreamActivity.class);
		addTab(tabHost, "places", R.layout.tab_places, ShowPlacesActivity.class);
		addTab(tabHost, "profile", R.layout.tab_profile, ShowProfileActivity.class);
		addTab(tabHost, "more", R.layout.tab_more, ShowMoreActivity.class);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				((State) getApplication()).updateNotificationCounter(TabsMainActivity.this);
			}
		});
	}

	private void addTab(TabHost tabHost, String tag, int indicatorLayout, Class<?> activity) {
		View indicator = getLayoutInflater().inflate(indicatorLayout, getTabWidget(), false);
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator).setContent(new Intent(this, activity)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		alertReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				((State) getApplication()).updateNotificationCounter(TabsMainActivity.this);
			}
		};
		registerReceiver(alertReceiver, new IntentFilter(State.DISPLAY_ALERT));
		((State) getApplication()).updateNotificationCounter(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(alertReceiver);
	}
}
